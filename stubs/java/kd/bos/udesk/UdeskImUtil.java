// Stand-in for the host platform's customer service chat settings: the "properties" setting udesk.config.
package kd.bos.udesk;

import kd.bos.standin.Store;

public class UdeskImUtil {
    private UdeskImUtil() {
    }

    public static String getUdeskImConfig() {
        Object config = Store.settings("properties").get("udesk.config");
        return config == null ? null : config.toString();
    }
}
