// Stand-in for the host platform's login helper.
package kd.bos.login.utils;

public class LoginUtils {
    private LoginUtils() {
    }

    /** The salt of a user's password: his id. */
    public static String getCorrectUserIDSalt(String userId) {
        return userId;
    }

    /** The address as a path: ending in "/". */
    public static String getPathString(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
