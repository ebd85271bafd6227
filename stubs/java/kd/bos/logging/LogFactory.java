// Stand-in for the host platform's logger factory: logs go to standard error.
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("[info " + name + "] " + message);
            }

            @Override
            public void debug(String message) {
                // debug lines are not written
            }

            @Override
            public void info(String message, Object... args) {
                System.err.println("[info " + name + "] " + message + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void error(String message, Throwable e) {
                System.err.println("[error " + name + "] " + message + ": " + e);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("[error " + name + "] " + e);
            }
        };
    }
}
