// Stand-in for the host platform's portal config cache: a user's portal config is a cache region entry; his
// choice of the new portal is his "bos_user_params_config" row.
package kd.bos.login.service;

import kd.bos.standin.MemoryCache;

public class NewPortalService {
    private NewPortalService() {
    }

    public static void removeNewPortalSetting(String accountId, String type, String userId) {
        MemoryCache.region("portal_" + type).remove(accountId + "_" + userId);
    }

    /** Whether the user chose the new portal: "usenewportal" of his "bos_user_params_config" row. */
    public static boolean isPersonalSettingNewPortal(long userId, String accountId) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.standin.Store.find("bos_user_params_config",
                new kd.bos.orm.query.QFilter("userid", "=", userId));
        return !rows.isEmpty() && rows.get(0).getBoolean("usenewportal");
    }
}
