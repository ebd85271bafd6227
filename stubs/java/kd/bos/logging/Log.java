// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void debug(String message);

    void info(String message, Object... args);

    void error(Throwable e);

    void error(String message, Throwable e);
}
