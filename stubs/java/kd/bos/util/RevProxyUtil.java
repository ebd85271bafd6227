// Stand-in for the host platform's reverse proxy helper.
package kd.bos.util;

public class RevProxyUtil {
    private RevProxyUtil() {
    }

    /** The address without its trailing slashes. */
    public static String removeSlash(String url) {
        return url.replaceAll("/+$", "");
    }
}
