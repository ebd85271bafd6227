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

    private static java.util.Random random = new java.util.Random(1);

    /** The stand-in's random digits start anew with each run, so a run's page ids repeat. */
    public static void reseed() {
        random = new java.util.Random(1);
    }

    public static String randomNumber(int length) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < length; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNumeric(String s) {
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }
}
