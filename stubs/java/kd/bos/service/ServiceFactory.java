// Stand-in for the host platform's service factory: the host services the stand-in has. The operation log
// service prints each entry; the message centre is the stand-in's (see MessageCentre); the licence service
// has no licence mode; the workflow service counts a user's "wf_task" rows ({"user", "type"}); the product
// settings hide nothing; the system parameter service reads the public parameters; a form's client metadata
// has no grid columns; the deploy service runs scripts on H2 (see Deploy). Other services are the project's
// own, found as the host finds them (ServiceLoader files in META-INF/services).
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
        if (type == kd.bos.workflow.api.IWorkflowService.class) {
            return type.cast((kd.bos.workflow.api.IWorkflowService) (userId, taskType) -> (long) Store.find("wf_task",
                    new kd.bos.orm.query.QFilter("user", "=", userId), new kd.bos.orm.query.QFilter("type", "=", taskType)).size());
        }
        if (type == kd.bos.license.api.ILicenseService.class) {
            return type.cast((kd.bos.license.api.ILicenseService) () -> 0);
        }
        if (type == kd.bos.mservice.sysparam.SystemParamService.class) {
            return type.cast((kd.bos.mservice.sysparam.SystemParamService) kd.bos.servicehelper.parameter.SystemParamServiceHelper::loadPublicParameterFromCache);
        }
        if (type == kd.bos.service.metadata.MetadataService.class) {
            return type.cast((kd.bos.service.metadata.MetadataService) formId -> "{\"id\":\"" + formId + "\",\"items\":[]}");
        }
        if (type == kd.bos.service.upgrade.DeployService.class) {
            return type.cast(new kd.bos.standin.Deploy());
        }
        for (T service : java.util.ServiceLoader.load(type)) {
            return service;
        }
        throw new IllegalArgumentException("the stand-in has no service " + type.getName());
    }
}
