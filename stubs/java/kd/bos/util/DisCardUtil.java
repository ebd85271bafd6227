// Stand-in for the host platform's marker for a deliberately ignored exception (it does nothing).
package kd.bos.util;

public class DisCardUtil {
    private DisCardUtil() {
    }

    public static void discard() {
        // nothing: the caller ignores the exception on purpose
    }
}
