// Stand-in for the host platform's workflow service (ServiceFactory hands out the stand-in's, which counts the
// user's tasks).
package kd.bos.workflow.api;

public interface IWorkflowService {
    /** The user's tasks of a kind: toHandle, handled, toApply or applyed. */
    Long getTaskCountByType(String userId, String taskType);
}
