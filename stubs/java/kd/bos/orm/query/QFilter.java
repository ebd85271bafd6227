// Stand-in for the host platform's query filter, evaluated on the stand-in's rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Values;

public class QFilter {
    private final String property;
    private String cp;
    private Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nest.add(new Object[] { "and", other });
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nest.add(new Object[] { "or", other });
        return this;
    }

    /** Whether the filter holds for a row: "and" binds before "or", as in SQL. */
    public boolean matches(DynamicObject row) {
        boolean any = false;
        boolean term = holds(row);
        for (Object[] n : nest) {
            boolean next = ((QFilter) n[1]).matches(row);
            if ("and".equals(n[0])) {
                term &= next;
            } else {
                any |= term;
                term = next;
            }
        }
        return any || term;
    }

    private boolean holds(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, property.split("\\."), 0, found);
        for (Object v : found) {
            if (test(v)) {
                return true;
            }
        }
        return false;
    }

    /** Walks a dotted path through references and entry rows; every entry row gives a value. */
    private static void collect(Object at, String[] path, int i, List<Object> found) {
        if (i == path.length) {
            found.add(at);
        } else if (at instanceof Collection) {
            if (((Collection<?>) at).isEmpty()) {
                found.add(null);
            }
            for (Object row : (Collection<?>) at) {
                collect(row, path, i, found);
            }
        } else if (at instanceof DynamicObject) {
            collect(((DynamicObject) at).get(path[i]), path, i + 1, found);
        } else {
            found.add(null);
        }
    }

    /** A missing number or reference reads as 0, as the database stores it. */
    private boolean test(Object found) {
        Object v = found == null && value instanceof Number && ((Number) value).doubleValue() == 0 ? value : found;
        switch (cp) {
            case "=":
                return Values.same(v, value);
            case "!=":
            case "<>":
                return !Values.same(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return values().stream().anyMatch(x -> Values.same(v, x));
            case "not in":
                return values().stream().noneMatch(x -> Values.same(v, x));
            case "like":
                return v != null && like(Values.toStr(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private boolean like(String s) {
        // Only % becomes a wildcard here, so an underscore in the pattern matches just an
        // underscore. In a SQL LIKE, an underscore matches any one character.
        String regex = Arrays.stream(String.valueOf(value).split("%", -1)).map(Pattern::quote)
                .reduce((a, b) -> a + ".*" + b).orElse("");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(s).matches();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** A copy of the filter with copies of the filters joined to it, so that joining more to one leaves the other as it is. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] n : nest) {
            copy.nest.add(new Object[] { n[0], ((QFilter) n[1]).copy() });
        }
        return copy;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Changes the compare (the host's internal setter). */
    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    /** Changes the value (the host's internal setter). */
    public void __setValue(Object value) {
        this.value = value;
    }
}
