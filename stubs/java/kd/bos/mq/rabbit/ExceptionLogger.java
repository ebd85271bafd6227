// Stand-in for the host platform's MQ error log: to standard error.
package kd.bos.mq.rabbit;

public class ExceptionLogger {
    private ExceptionLogger() {
    }

    public static void log(String message, Throwable e) {
        System.err.println("[mq] " + message + ": " + e);
    }
}
