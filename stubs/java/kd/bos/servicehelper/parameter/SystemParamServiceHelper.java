// Stand-in for the host platform's system parameter service: public parameters live in the store's
// "public" settings (seeded by "$public" in a data file); saving one is printed.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.standin.Out;
import kd.bos.standin.Store;

public class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Object loadPublicParameterFromCache(String key) {
        return Store.settings("public").get(key);
    }

    public static void savePublicParameter(Map<String, Object> values) {
        Store.settings("public").putAll(values);
        Out.print("public parameters saved: " + Out.json(values));
    }
}
