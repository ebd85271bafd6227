// Stand-in for the host platform's permission service. Answers come from the store: an administrator is a
// user with a "perm_admin" row ({"user": {"id": ...}, "isalluser": true|false, "chargeusers": [user ids],
// "superadmin": true|false, "apps": [app ids he manages]}) and has every permission; another user has a form's permission item when a
// "perm_grant" row gives it ({"user": {"id": ...}, "app": "<app id>", "form": "<form id>", "permitem": "<item
// id>"}), and may use the apps his grants name. An all-user app's blacklist is its "perm_alluserappblacklist"
// rows ({"app": {app row}, "user": {"id": ...}}); the forms an all-user app still checks are its
// "bos_devportal_bizapp" row's "checkforms" ([form ids]).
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

    /**
     * The apps an administrator manages: every app for a super administrator, else the apps his rows name
     * ("apps": [app ids]); a non-administrator manages none.
     */
    public static kd.bos.permission.api.AdminAppResult getAdminApps(Long userId) {
        java.util.Set<String> apps = new java.util.LinkedHashSet<>();
        boolean all = false;
        for (DynamicObject admin : adminRows(userId)) {
            all |= admin.getBoolean("superadmin");
            if (admin.get("apps") instanceof List) {
                ((List<?>) admin.get("apps")).forEach(a -> apps.add(a.toString()));
            }
        }
        return new kd.bos.permission.api.AdminAppResult(!all, apps);
    }

    /** The orgs a user may work in: every "bos_org" row for an administrator, else the "org" of his "perm_userorg" rows. */
    public static kd.bos.permission.api.HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeAll) {
        List<Long> orgs = new ArrayList<>();
        if (isAdminUser(userId)) {
            Store.find("bos_org").forEach(o -> orgs.add(o.getLong("id")));
        } else {
            Store.find("perm_userorg", new QFilter("user", "=", userId)).forEach(r -> orgs.add(r.getLong("org")));
        }
        return new kd.bos.permission.api.HasPermOrgResult(orgs);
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

    /** An administrator of this type: "10" a super administrator (superadmin), else any. */
    public static boolean isAdminUser(long userId, String adminType) {
        return adminRows(userId).stream().anyMatch(a -> !"10".equals(adminType) || a.getBoolean("superadmin"));
    }

    public static kd.bos.permission.model.PermResult checkPermission(kd.bos.permission.model.perm.req.CheckPermissionReq req) {
        return checkPermission(req.getUserId(), req.getAppId(), req.getFormId(), req.getPermItemId())
                ? kd.bos.permission.model.PermResult.ok()
                : kd.bos.permission.model.PermResult.fail(kd.bos.dataentity.resource.ResManager.loadKDString("无权限", "PermissionServiceHelper_0", "bos-portal-plugin"));
    }

    /** The apps a user may use: all for an administrator, else those his grants name. */
    public static List<String> getUserBizApps(Long userId) {
        List<String> apps = new ArrayList<>();
        if (isAdminUser(userId)) {
            Store.find("bos_devportal_bizapp").forEach(a -> apps.add(a.getString("id")));
        } else {
            Store.find("perm_grant", new QFilter("user.id", "=", userId)).forEach(g -> {
                if (g.getString("app") != null && !apps.contains(g.getString("app"))) {
                    apps.add(g.getString("app"));
                }
            });
        }
        return apps;
    }

    public static kd.bos.permission.model.PermResult checkUserBizApp(kd.bos.permission.model.perm.req.user.CheckUserBizAppReq req) {
        return getUserBizApps(req.getUserId()).contains(req.getAppId()) ? kd.bos.permission.model.PermResult.ok()
                : kd.bos.permission.model.PermResult.fail(kd.bos.dataentity.resource.ResManager.loadKDString("无应用权限", "PermissionServiceHelper_1", "bos-portal-plugin"));
    }

    /** The all-user apps on this user's blacklist (their ids). */
    public static java.util.Set<String> getAppBlackSet(Long userId) {
        java.util.Set<String> apps = new java.util.LinkedHashSet<>();
        Store.find("perm_alluserappblacklist", new QFilter("user.id", "=", userId)).forEach(b -> apps.add(b.getString("app.id")));
        return apps;
    }

    /** Per all-user app id, the forms that still need a permission. */
    public static java.util.Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        java.util.Map<String, List<String>> map = new java.util.HashMap<>();
        Store.find("bos_devportal_bizapp").forEach(a -> {
            if (a.get("checkforms") instanceof List) {
                List<String> forms = new ArrayList<>();
                ((List<?>) a.get("checkforms")).forEach(f -> forms.add(f.toString()));
                map.put(a.getString("id"), forms);
            }
        });
        return map;
    }

    /** The user's roles: the "role" ids of his "perm_userrole" rows ({"user": {"id": ...}, "role": "<role id>"}). */
    public static java.util.Set<String> getRolesByUser(Long userId) {
        java.util.Set<String> roles = new java.util.LinkedHashSet<>();
        Store.find("perm_userrole", new QFilter("user.id", "=", userId)).forEach(r -> roles.add(r.getString("role")));
        return roles;
    }

    /** A permission item on a form within a dimension (the stand-in grants it across dimensions): 1 granted, 0 not. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String formId, String permItem) {
        return checkPermission(userId, appId, formId, permItem) ? 1 : 0;
    }

    /**
     * The field rules that apply to a user on an entity: one per "perm_fieldcontrol" row ({"user": {"id": ...},
     * "entity": "<entity>", "cannotread": [field keys]}); an administrator has none.
     */
    public static kd.bos.permission.api.FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        List<kd.bos.permission.api.FieldControlRuleDto> rules = new ArrayList<>();
        if (!isAdminUser(userId)) {
            for (DynamicObject row : Store.find("perm_fieldcontrol", new QFilter("user.id", "=", userId), new QFilter("entity", "=", entityNum))) {
                java.util.Set<String> fields = new java.util.LinkedHashSet<>();
                if (row.get("cannotread") instanceof List) {
                    ((List<?>) row.get("cannotread")).forEach(f -> fields.add(f.toString()));
                }
                rules.add(new kd.bos.permission.api.FieldControlRuleDto(new kd.bos.permission.api.FieldControlRule(fields)));
            }
        }
        return new kd.bos.permission.api.FieldControlRules(rules);
    }
}
