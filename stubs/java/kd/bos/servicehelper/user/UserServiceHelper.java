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
