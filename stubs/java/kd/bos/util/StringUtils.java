// Stand-in for the host platform's string helper, handing on to commons-lang3.
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }

    public static boolean isNumericString(String s) {
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }
}
