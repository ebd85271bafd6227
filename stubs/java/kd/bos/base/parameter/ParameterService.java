// Stand-in for the host platform's parameter cache: a user's portal settings are a cache region entry.
package kd.bos.base.parameter;

import kd.bos.standin.MemoryCache;

public class ParameterService {
    private ParameterService() {
    }

    public static void removeNewPortalSetting(String accountId, String type, String userId) {
        MemoryCache.region("portal_" + type).remove(accountId + "_" + userId);
    }

    /** Whether the new portal is on: the public parameter "usenewportal". */
    public static boolean isSupportNewPortal() {
        return Boolean.parseBoolean(String.valueOf(kd.bos.standin.Store.settings("public").get("usenewportal")));
    }
}
