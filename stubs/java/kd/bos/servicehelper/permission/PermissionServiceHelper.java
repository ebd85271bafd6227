// Stand-in for the host platform's permission service. Answers come from the store: an administrator is a
// user with a "perm_admin" row ({"user": {"id": ...}, "isalluser": true|false, "chargeusers": [user ids]}).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.standin.Store;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    private static List<DynamicObject> adminRows(long userId) {
        return Store.find("perm_admin", new QFilter("user.id", "=", userId));
    }

    public static boolean isAdminUser(long userId) {
        return !adminRows(userId).isEmpty();
    }

    /** The users an administrator is in charge of (all, or a list); a non-administrator is in charge of none. */
    public static UserScopeResult getAdminChargeUser(long userId) {
        boolean all = false;
        List<Long> users = new ArrayList<>();
        for (DynamicObject admin : adminRows(userId)) {
            all |= admin.getBoolean("isalluser");
            Object charge = admin.get("chargeusers");
            if (charge instanceof List) {
                ((List<?>) charge).forEach(u -> users.add(Long.valueOf(u.toString())));
            }
        }
        return new UserScopeResult(all, users);
    }
}
