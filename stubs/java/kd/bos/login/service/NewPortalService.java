// Stand-in for the host platform's portal config cache: a user's portal config is a cache region entry.
package kd.bos.login.service;

import kd.bos.standin.MemoryCache;

public class NewPortalService {
    private NewPortalService() {
    }

    public static void removeNewPortalSetting(String accountId, String type, String userId) {
        MemoryCache.region("portal_" + type).remove(accountId + "_" + userId);
    }
}
