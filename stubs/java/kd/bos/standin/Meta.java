// The host stand-in's metadata built in code (a control, its style, a field, a property): what a plug-in sets on
// it, in the order set, and the map the control is made from (nested metadata as maps, texts in every language).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Meta {
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected void set(String name, Object value) {
        values.put(name, value);
    }

    protected Object get(String name) {
        return values.get(name);
    }

    /** What was set, as a map: nested metadata (and lists of it) as maps too; a subclass adds what it holds besides. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, plain(v)));
        return map;
    }

    protected static Object plain(Object value) {
        if (value instanceof Meta) {
            return ((Meta) value).toMap();
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }

    /** What was set, for the stand-in (a view reading a property, a container printing a control). */
    public final Map<String, Object> settings() {
        return toMap();
    }
}
