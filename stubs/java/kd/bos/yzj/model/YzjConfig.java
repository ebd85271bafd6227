// Stand-in for the host platform's YZJ (Yunzhijia) integration settings.
package kd.bos.yzj.model;

public class YzjConfig {
    private final boolean enable;
    private final String serverUrl;

    public YzjConfig(boolean enable, String serverUrl) {
        this.enable = enable;
        this.serverUrl = serverUrl;
    }

    /** The YZJ server's address. */
    public String getServerUrl() {
        return serverUrl;
    }

    public boolean isEnable() {
        return enable;
    }
}
