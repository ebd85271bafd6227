// Stand-in for the host platform's management service: the disabled apps are the store's
// "bos_devportal_bizapp" rows whose "enable" is off.
package kd.bos.servicehelper.smc;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class ManageServiceHelper {
    private ManageServiceHelper() {
    }

    public static Set<String> getDisabledAppIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject app : Store.find("bos_devportal_bizapp")) {
            if (app.get("enable") != null && !app.getBoolean("enable")) {
                ids.add(app.getString("id"));
            }
        }
        return ids;
    }
}
