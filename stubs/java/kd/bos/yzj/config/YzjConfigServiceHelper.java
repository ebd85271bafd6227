// Stand-in for the host platform's YZJ (Yunzhijia) configuration service: the integration is enabled when the
// "yzj" settings' "enable" (seeded by "$yzj") is true; the server's address is their "url".
package kd.bos.yzj.config;

import kd.bos.standin.Store;
import kd.bos.standin.Values;
import kd.bos.yzj.model.YzjConfig;

public class YzjConfigServiceHelper {
    private YzjConfigServiceHelper() {
    }

    public static YzjConfig getParameterConfig() {
        Object url = Store.settings("yzj").get("url");
        return new YzjConfig(Values.toBool(Store.settings("yzj").get("enable")), url == null ? null : url.toString());
    }
}
