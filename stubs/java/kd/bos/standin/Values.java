// The host stand-in's value conversions and comparisons, shared by DynamicObject, QFilter and the model.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Turns loosely typed field values into booleans, numbers, dates and text, and orders them for
 * equality and sorting. Before comparing, a row is reduced to its id and a multilingual text to
 * its current-language value. The order then follows the first kind either side has, checked as
 * boolean, date, then number, and falls back to text with null first. Copying rebuilds rows,
 * entries and dates so callers never share them, and rows become plain maps for printing.
 */
public final class Values {
    private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

    private Values() {
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof DynamicObject) {
            return toStr(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Converts a value to a field type named in a view file: boolean, int, long, decimal, date, string, localestring. */
    public static Object convert(Object v, String type) {
        if (v == null || type == null) {
            return v;
        }
        switch (type) {
            case "boolean":
                return toBool(v);
            case "int":
                return "".equals(v) ? null : toDecimal(v).intValue();
            case "long":
                return "".equals(v) ? null : toDecimal(v).longValue();
            case "decimal":
                return toDecimal(v);
            case "date":
                return "".equals(v) ? null : toDate(v);
            case "string":
                return toStr(v);
            case "localestring":
                if (v instanceof ILocaleString) {
                    return v;
                }
                // a text in the current language, or {"zh_CN": ..., "en_US": ...} for several
                return toStr(v).startsWith("{") ? new kd.bos.dataentity.entity.OrmLocaleValue(com.alibaba.fastjson.JSON.parseObject(toStr(v),
                        new com.alibaba.fastjson.TypeReference<java.util.Map<String, String>>() { })) : new kd.bos.dataentity.entity.OrmLocaleValue(toStr(v));
            default:
                throw new IllegalArgumentException("unknown field type " + type);
        }
    }

    /** Equality as the database would see it: numbers by value, booleans as 1/0, references by their id. */
    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** Orders two values, numbers and dates by value, the rest as text; null sorts first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                // compared as text below
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** A deep copy: the store hands out copies and keeps its own. */
    public static Object copy(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject src = (DynamicObject) v;
            DynamicObject dst = new DynamicObject(src.getEntityName());
            src.values().forEach((k, x) -> dst.set(k, copy(x)));
            return dst;
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection dst = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                dst.add((DynamicObject) copy(row));
            }
            return dst;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof LocaleString) {
            // a multilingual value is stored, and read back, as the database's kind
            return new kd.bos.dataentity.entity.OrmLocaleValue((LocaleString) v);
        }
        return v;
    }

    /** Plain maps and lists for printing: a row becomes its property map. */
    public static Object plainTree(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((DynamicObject) v).values().forEach((k, x) -> m.put(k, plainTree(x)));
            return m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plainTree(x)));
            return m;
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(Values::plainTree).collect(java.util.stream.Collectors.toList());
        }
        if (v instanceof Object[]) {
            return plainTree(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof Date) {
            return toStr(v);
        }
        return v;
    }
}
