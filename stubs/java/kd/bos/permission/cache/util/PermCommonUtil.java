// Stand-in for the host platform's permission checks of pages: administrators and super administrators are
// the users with "perm_admin" rows (a super administrator's row says "superadmin": true).
package kd.bos.permission.cache.util;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Store;

public class PermCommonUtil {
    private PermCommonUtil() {
    }

    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            e.setCancel(true);
            e.setCancelMessage("只有管理员才能访问此页面。");
        }
    }

    /** The reason the current user may not open a super administrator's page; empty when he may. */
    public static String validateOpenSuperUserPage() {
        boolean superAdmin = Store.find("perm_admin", new QFilter("user.id", "=", RequestContext.get().getCurrUserId()),
                new QFilter("superadmin", "=", true)).size() > 0;
        return superAdmin ? "" : "只有超级管理员才能访问此页面。";
    }
}
