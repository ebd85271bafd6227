// Stand-in for the host platform's portal forms: it asks the portal's main form service (the project's
// IPortalMainFormService, found as the host finds services).
package kd.bos.servicehelper.portal;

import kd.bos.portal.service.IPortalMainFormService;
import kd.bos.service.ServiceFactory;

public class PortalMainFormServiceHelper {
    private PortalMainFormServiceHelper() {
    }

    public static String getNewPortalForm() {
        return ServiceFactory.getService(IPortalMainFormService.class).getNewPortalForm();
    }

    public static String getOldPortalForm() {
        return ServiceFactory.getService(IPortalMainFormService.class).getOldPortalForm();
    }
}
