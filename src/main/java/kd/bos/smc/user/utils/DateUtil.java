package kd.bos.smc.user.utils;

import java.text.SimpleDateFormat;

/**
 * 日期工具
 */
public final class DateUtil {

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    /** A day as digits, such as 20261216. */
    public static final String TIME_DATE_FORMAT = "yyyyMMdd";

    private DateUtil() {
    }

    /** A new (not shared) format of the pattern. */
    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
