// Stand-in for the host platform's login string helper, handing on to commons-lang3.
package kd.bos.login.utils;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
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

    public static String randomNumber(int length) {
        return kd.bos.util.StringUtils.randomNumber(length);
    }
}
