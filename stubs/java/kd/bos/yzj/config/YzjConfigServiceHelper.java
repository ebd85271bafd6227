// Stand-in for the host platform's YZJ (Yunzhijia) configuration service: the integration is enabled when the
// "yzj" settings' "enable" (seeded by "$yzj") is true.
package kd.bos.yzj.config;

import kd.bos.standin.Store;
import kd.bos.standin.Values;
import kd.bos.yzj.model.YzjConfig;

public class YzjConfigServiceHelper {
    private YzjConfigServiceHelper() {
    }

    public static YzjConfig getParameterConfig() {
        return new YzjConfig(Values.toBool(Store.settings("yzj").get("enable")));
    }
}
