// Stand-in for the host platform's service dispatcher: a BOS service's answer is the "bosservices" setting
// "<service>.<method>"; IExtLoginConfigService.getExtData answers the "extlogin" settings; the list service is
// the stand-in's (kd.bos.standin.ListService).
package kd.bos.servicehelper;

import java.util.HashMap;

import kd.bos.standin.Store;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String app, String service, String method, Object... args) {
        if ("ListService".equals(service)) {
            return kd.bos.standin.ListService.call(method, args);
        }
        if ("IExtLoginConfigService".equals(service) && "getExtData".equals(method)) {
            return new HashMap<>(Store.settings("extlogin"));
        }
        return Store.settings("bosservices").get(service + "." + method);
    }
}
