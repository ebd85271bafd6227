// Stand-in for the host platform's permission service. Answers come from the store: an administrator is a
// user with a "perm_admin" row ({"user": {"id": ...}, "isalluser": true|false, "chargeusers": [user ids]}) and
// has every permission; another user has a form's permission item when a "perm_grant" row gives it
// ({"user": {"id": ...}, "form": "<form id>", "permitem": "<item id>"}).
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

    public static boolean checkPermission(long userId, String appId, String formId, String permItem) {
        return isAdminUser(userId) || !Store.find("perm_grant", new QFilter("user.id", "=", userId), new QFilter("form", "=", formId),
                new QFilter("permitem", "=", permItem)).isEmpty();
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
