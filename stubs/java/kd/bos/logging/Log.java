// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void debug(String message);

    void info(String message, Object... args);

    void error(Throwable e);

    void error(String message, Throwable e);

    /** An error with its arguments ("{}" placeholders; a last throwable is its cause). */
    default void error(String message, Object... args) {
        System.err.println("[error] " + message + " " + java.util.Arrays.toString(args));
    }

    default void warn(String message) {
        System.err.println("[warn] " + message);
    }
}
