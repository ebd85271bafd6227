// Stand-in for the host platform's service factory: the host services the stand-in has. The operation log
// service prints each entry; the message centre clears a user's cached top messages.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.standin.MemoryCache;
import kd.bos.standin.Out;
import kd.bos.workflow.message.api.IMessageCenterService;

public class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast((ILogService) log -> Out.print("operation log: " + log.getBizObjID() + " (app " + log.getBizAppID() + ") "
                    + log.getOpName() + ": " + log.getOpDesc() + ", user " + log.getUserID()));
        }
        if (type == IMessageCenterService.class) {
            return type.cast((IMessageCenterService) userId -> MemoryCache.region("msg_personaltopids").remove(String.valueOf(userId)));
        }
        throw new IllegalArgumentException("the stand-in has no service " + type.getName());
    }
}
