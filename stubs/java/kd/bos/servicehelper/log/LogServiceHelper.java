// Stand-in for the host platform's audit log service: each entry is printed.
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.standin.Out;

public class LogServiceHelper {
    private LogServiceHelper() {
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo log : logs) {
            Out.print(log == null ? "audit log: (none)" : "audit log: " + log.getBizObjID() + " " + log.getOpName() + ": "
                    + log.getOpDescription() + ", user " + log.getUserID() + " from " + log.getClientIP());
        }
    }
}
