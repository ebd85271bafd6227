// Stand-in for the host platform's service factory: the host services the stand-in has. The operation log
// service prints each entry.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.standin.Out;

public class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast((ILogService) log -> Out.print("operation log: " + log.getBizObjID() + " (app " + log.getBizAppID() + ") "
                    + log.getOpName() + ": " + log.getOpDesc() + ", user " + log.getUserID()));
        }
        throw new IllegalArgumentException("the stand-in has no service " + type.getName());
    }
}
