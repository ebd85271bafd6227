// Stand-in for the host platform's user service: users are the store's "bos_user" rows; a name reads as a
// multilingual value.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.standin.Store;

public class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** The users' fields asked for, one map each (users not stored are left out). */
    public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, Object options) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject row = Store.byId("bos_user", id);
            if (row == null) {
                continue;
            }
            Map<String, Object> user = new LinkedHashMap<>();
            for (String field : fields) {
                Object v = row.get(field);
                if ("name".equals(field)) {
                    v = v instanceof LocaleString ? new OrmLocaleValue((LocaleString) v) : new OrmLocaleValue(Map.of("zh_CN", String.valueOf(v)));
                }
                user.put(field, v);
            }
            users.add(user);
        }
        return users;
    }

    /** A user's fields (his bos_user row's values, the name as text in the current language); empty when not stored. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> user = new LinkedHashMap<>();
        DynamicObject row = Store.byId("bos_user", userId);
        if (row != null) {
            user.putAll(row.values());
            user.put("name", row.getString("name"));
        }
        return user;
    }

    /** The users' base types (the "basetype" of their bos_user rows: 200 an external user); users without one are left out. */
    public static Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
        Map<Long, Integer> types = new LinkedHashMap<>();
        for (Long id : userIds) {
            DynamicObject row = Store.byId("bos_user", id);
            if (row != null && row.get("basetype") != null) {
                types.put(id, row.getInt("basetype"));
            }
        }
        return types;
    }

    /** A user's main org: the department of his first entry that is not a part-time job (0 when none). */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.byId("bos_user", userId);
        for (DynamicObject entry : user == null ? new kd.bos.dataentity.entity.DynamicObjectCollection() : user.getDynamicObjectCollection("entryentity")) {
            if (!entry.getBoolean("ispartjob") && entry.get("dpt") != null) {
                return entry.getLong("dpt");
            }
        }
        return 0L;
    }

    /** A user's default org: the "org" of his "bas_userdefaultorg" row (0 when none). */
    public static long getUserDefaultOrgID(long userId) {
        List<DynamicObject> rows = Store.find("bas_userdefaultorg", new kd.bos.orm.query.QFilter("user", "=", userId));
        return rows.isEmpty() || rows.get(0).get("org") == null ? 0L : rows.get(0).getLong("org");
    }

    /** Makes the org the user's default (his "bas_userdefaultorg" row, made when he has none). */
    public static void setUserDefaultOrg(long userId, long orgId) {
        List<DynamicObject> rows = Store.find("bas_userdefaultorg", new kd.bos.orm.query.QFilter("user", "=", userId));
        DynamicObject row = rows.isEmpty() ? new DynamicObject("bas_userdefaultorg") : rows.get(0);
        row.set("user", userId);
        row.set("org", orgId);
        Store.save(row);
    }

    /** The session works in this org from now on (a session value, see SessionManager). */
    public static void switchUserDefaultOrg(long orgId) {
        kd.bos.session.SessionManager.editSessionValue(kd.bos.context.RequestContext.get().getGlobalSessionId(), "orgId", String.valueOf(orgId));
    }

    /** The business partners a user belongs to: the "bizpartner" of his "bos_bizpartneruser" rows. */
    public static List<Long> getBizPartnerByUserId(long userId) {
        List<Long> partners = new ArrayList<>();
        for (DynamicObject row : Store.find("bos_bizpartneruser", new kd.bos.orm.query.QFilter("user.id", "=", userId))) {
            partners.add(row.getLong("bizpartner"));
        }
        return partners;
    }

    /**
     * The business partners a user is in charge of: the "bizpartner" of his "bos_bizpartneruser" rows
     * ({"user": {"id": ...}, "bizpartner": {"id": ...}, "isadmin": true}) that make him their administrator.
     */
    public static List<Long> getInChargeOfBizPartnerByUserId(Long userId) {
        List<Long> partners = new ArrayList<>();
        for (DynamicObject row : Store.find("bos_bizpartneruser", new kd.bos.orm.query.QFilter("user.id", "=", userId),
                new kd.bos.orm.query.QFilter("isadmin", "=", true))) {
            partners.add(row.getLong("bizpartner"));
        }
        return partners;
    }
}
