// Stand-in for the host platform's system properties of a tenant: the "properties" settings.
package kd.bos.session;

import kd.bos.standin.Store;

public class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        Object value = Store.settings("properties").get(key);
        return value == null ? null : value.toString();
    }
}
