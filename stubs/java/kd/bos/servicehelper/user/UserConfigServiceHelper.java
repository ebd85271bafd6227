// Stand-in for the host platform's user settings: the store's "bos_userconfig" rows ({"user": <id>, "key",
// "setting"}); user 0 holds the tenant's settings.
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class UserConfigServiceHelper {
    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String key) {
        List<DynamicObject> rows = Store.find("bos_userconfig", new QFilter("user", "=", userId), new QFilter("key", "=", key));
        return rows.isEmpty() ? null : rows.get(0).getString("setting");
    }
}
