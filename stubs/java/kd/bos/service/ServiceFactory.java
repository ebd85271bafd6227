// Stand-in for the host platform's service factory: the host services the stand-in has. The operation log
// service prints each entry; the message centre is the stand-in's (see MessageCentre); the licence service
// has no licence mode; the product settings hide nothing; the system parameter service reads the public
// parameters.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.standin.Store;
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
            return type.cast(Store.messageCentre());
        }
        if (type == kd.bos.product.ProductSettingService.class) {
            return type.cast(new kd.bos.product.ProductSettingService());
        }
        if (type == kd.bos.license.api.ILicenseService.class) {
            return type.cast((kd.bos.license.api.ILicenseService) () -> 0);
        }
        if (type == kd.bos.mservice.sysparam.SystemParamService.class) {
            return type.cast((kd.bos.mservice.sysparam.SystemParamService) kd.bos.servicehelper.parameter.SystemParamServiceHelper::loadPublicParameterFromCache);
        }
        throw new IllegalArgumentException("the stand-in has no service " + type.getName());
    }
}
