// Stand-in for the host platform's thread pools: the task runs at once, in the caller's context.
package kd.bos.svc.thread;

import kd.bos.context.RequestContext;

public class SvcThreadPools {
    private SvcThreadPools() {
    }

    public static void execute(Runnable task, SvcTaskType type, RequestContext context) {
        task.run();
    }

    public static void execute(Runnable task, SvcTaskType type) {
        task.run();
    }
}
