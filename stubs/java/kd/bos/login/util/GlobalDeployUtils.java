// Stand-in for the host platform's deployment helper: a global deployment is the "properties" setting
// global.deploy.
package kd.bos.login.util;

import kd.bos.standin.Store;

public class GlobalDeployUtils {
    private GlobalDeployUtils() {
    }

    public static boolean isGlobalDeploy(String tenantId) {
        return Boolean.parseBoolean(String.valueOf(Store.settings("properties").get("global.deploy")));
    }
}
