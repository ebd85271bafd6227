/*
 * Key-value access to LoginMCService, scoped to the current request's tenant id. A new service
 * from LoginMCService.create() is obtained on every call, and any failure is logged at info level
 * and rethrown as a KDException carrying only the original message.
 */
package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * Reads and writes MC data for the current tenant.
 */
public class LoginMCServiceUtil {
    private static Log logger = LogFactory.getLog(LoginMCServiceUtil.class);

    public static LoginMCService getMcService() {
        return LoginMCService.create();
    }

    /**
     * Needs a current RequestContext, since the tenant id is read from it on every call.
     */
    public static void saveMcData(String key,String value) {
        try {
            getMcService().setMCData(RequestContext.get().getTenantId(), key, value);
        } catch (Exception e) {
            logger.info("saveMcData error", e);
            throw new KDException(e.getMessage());
        }
    }

    @SdkInternal
    public static String getMcData(String key) {
        try {
            return getMcService().getMCData(RequestContext.get().getTenantId(), key);
        } catch (Exception e) {
            logger.info("getMcData error", e);
            throw new KDException(e.getMessage());
        }
    }
}
