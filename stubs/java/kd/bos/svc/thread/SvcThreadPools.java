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

    public static void executeIncludeRequestContext(Runnable task, SvcTaskType type) {
        task.run();
    }

    /** The task runs at once; the future holds its result or its failure. */
    public static <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task, SvcTaskType type) {
        java.util.concurrent.CompletableFuture<T> future = new java.util.concurrent.CompletableFuture<>();
        try {
            future.complete(task.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
