/*
 * Writes portal operation-log entries through ILogService. User, org, client IP and client type
 * are filled from the current RequestContext, and the time from TimeServiceHelper. A failure to
 * get or call the log service is logged at info level and never reaches the caller.
 */
package kd.bos.portal.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class PortalLogUtils {

    private static final Log logger = LogFactory.getLog(PortalLogUtils.class);

    /**
     * Builds a new entry. The operation name gets both the plain and multi-language form, and args
     * are passed with multiOpDesc to fill the description.
     */
    public static void addLog(String bizObjId, String bizAppId, String opName, MultiLangEnumBridge multiOpName,
                              MultiLangEnumBridge multiOpDesc, String... args) {
        OpLogAppInfo opLog = new OpLogAppInfo();
        RequestContext rc = RequestContext.get();
        opLog.setUserID(rc.getCurrUserId());
        opLog.setOrgID(rc.getOrgId());
        opLog.setOpTime(TimeServiceHelper.now());
        opLog.setClientIP(rc.getLoginIP());
        opLog.setClientType(rc.getClient());
        opLog.setBizObjID(bizObjId);
        opLog.setBizAppID(bizAppId);
        opLog.setOpName(opName, multiOpName);
        opLog.setOpDesc(multiOpDesc, args);
        try {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addLog(opLog);
        } catch (Exception e) {
            logger.info("PortalLogUtils addLog error", e);
        }
    }

    /**
     * Completes an entry built by the caller. Each context field is filled only when it is null,
     * so values the caller set, such as a specific opTime, are kept. The entry is changed in place
     * before it is sent.
     */
    public static void addLog(OpLogAppInfo opLog) {
        RequestContext rc = RequestContext.get();
        Long userID = opLog.getUserID();
        if (userID == null) {
            opLog.setUserID(rc.getCurrUserId());
        }
        Long orgID = opLog.getOrgID();
        if (orgID == null) {
            opLog.setOrgID(rc.getOrgId());
        }
        Date opTime = opLog.getOpTime();
        if (opTime == null) {
            opLog.setOpTime(TimeServiceHelper.now());
        }
        String clientIP = opLog.getClientIP();
        if (clientIP == null) {
            opLog.setClientIP(rc.getLoginIP());
        }
        String clientType = opLog.getClientType();
        if (clientType == null) {
            opLog.setClientType(rc.getClient());
        }
        try {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addLog(opLog);
        } catch (Exception e) {
            logger.info("PortalLogUtils addLog error", e);
        }
    }

}
