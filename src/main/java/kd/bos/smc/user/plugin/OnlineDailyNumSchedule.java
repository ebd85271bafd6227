/*
 * Scheduled task that calls OnlineUserUtil.countOnlineUser on each run, ignoring the context and
 * parameters it is given.
 */
package kd.bos.smc.user.plugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class OnlineDailyNumSchedule extends AbstractTask {
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        OnlineUserUtil.countOnlineUser();
    }


}
