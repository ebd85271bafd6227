// Stand-in for the host platform's management centre (a server that commands the cluster): a plain stand-in
// that keeps a tenant's data ("mc" settings "<tenant>/<key>", seeded by "$mc") and its web client file sets
// ("mcwebclient" settings by keys), printing what it keeps.
package kd.bos.dc.mc;

import java.util.stream.Collectors;

import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.standin.Out;
import kd.bos.standin.Store;

public class LoginMCService {
    public static LoginMCService create() {
        return new LoginMCService();
    }

    public void setMCData(String tenantId, String key, String value) {
        Store.settings("mc").put(tenantId + "/" + key, value);
        Out.print("mc data " + tenantId + "/" + key + " = " + value);
    }

    public String getMCData(String tenantId, String key) {
        Object value = Store.settings("mc").get(tenantId + "/" + key);
        return value == null ? null : value.toString();
    }

    public void setWebClientFiles(WebClientFiles client) {
        Store.settings("mcwebclient").put(client.getKeys(), client);
        Out.print("mc web client files " + client.getKeys() + " (isv " + client.getIsv() + ", relative path " + client.getIsRelativePath() + "): "
                + client.getFiles().stream().map(f -> f.getDestPath() + "/" + f.getName() + " <- " + f.getFileServerPath()).collect(Collectors.joining(", ", "[", "]")));
    }
}
