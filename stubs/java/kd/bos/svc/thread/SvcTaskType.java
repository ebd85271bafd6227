// Stand-in for the host platform's thread pool kinds.
package kd.bos.svc.thread;

public enum SvcTaskType {
    PORTAL_COMMON_TASK
}
