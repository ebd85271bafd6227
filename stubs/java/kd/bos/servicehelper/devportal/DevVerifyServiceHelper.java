// Stand-in for the host platform's environment checks: an OEM environment is the "properties" setting oem.env.
package kd.bos.servicehelper.devportal;

import kd.bos.standin.Store;

public class DevVerifyServiceHelper {
    private DevVerifyServiceHelper() {
    }

    public static boolean isOEMEnv() {
        return Boolean.parseBoolean(String.valueOf(Store.settings("properties").get("oem.env")));
    }
}
