// Stand-in for the host platform's cloud environment helper: the environment is the "properties" setting
// system.env.
package kd.bos.login.thirdauth.app.sky;

import kd.bos.standin.Store;

public class SkyUtils {
    private SkyUtils() {
    }

    public static String getSystemEnv() {
        return String.valueOf(Store.settings("properties").get("system.env"));
    }
}
