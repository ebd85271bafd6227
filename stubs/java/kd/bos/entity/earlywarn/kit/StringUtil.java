// Stand-in for the host platform's string helper of early warning.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    private StringUtil() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
