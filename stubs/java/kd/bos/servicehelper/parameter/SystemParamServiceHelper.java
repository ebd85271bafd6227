// Stand-in for the host platform's system parameter service: public parameters live in the store's
// "public" settings (seeded by "$public" in a data file), custom parameters in its "custom" settings; saving
// one is printed.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.standin.Out;
import kd.bos.standin.Store;

public class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Object getPublicParameter(String key) {
        return loadPublicParameterFromCache(key);
    }

    public static Object loadPublicParameterFromCache(String key) {
        return Store.settings("public").get(key);
    }

    public static void savePublicParameter(Map<String, Object> values) {
        Store.settings("public").putAll(values);
        Out.print("public parameters saved: " + Out.json(values));
    }

    /** The custom parameters asked for (all when no key is given), as text. */
    public static Map<String, String> loadCustomParameterFromCache(kd.bos.entity.param.CustomParam param) {
        Map<String, String> found = new java.util.LinkedHashMap<>();
        Store.settings("custom").forEach((k, v) -> {
            if (v != null && (param.getSearchKeySet().isEmpty() || param.getSearchKeySet().contains(k))) {
                found.put(k, v.toString());
            }
        });
        return found;
    }
}
