// Stand-in for the host platform's base of scheduled tasks.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    /** The run's id: the stand-in's scheduler names a run after its task class. */
    protected String taskId = getClass().getSimpleName();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
