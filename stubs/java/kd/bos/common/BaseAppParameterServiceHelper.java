// Stand-in for the host platform's base app parameters: the store's "baseapp" settings.
package kd.bos.common;

import kd.bos.standin.Store;

public class BaseAppParameterServiceHelper {
    private BaseAppParameterServiceHelper() {
    }

    public static java.util.Map<String, Object> getParameterFromCache() {
        return new java.util.HashMap<>(Store.settings("baseapp"));
    }

    public static Object getParameterFromCache(String key) {
        return Store.settings("baseapp").get(key);
    }
}
