// Stand-in for the host platform's query service: flat rows of the store, keyed by the selected names
// (a dotted name reads through references; "a.b as c" keys it c; a reference reads as its id; names are not
// case-sensitive, as in the database).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /** A property path's value; the database's names are not case-sensitive. */
    private static Object read(DynamicObject row, String path) {
        Object at = row;
        for (String step : path.split("\\.")) {
            if (!(at instanceof DynamicObject)) {
                return null;
            }
            DynamicObject r = (DynamicObject) at;
            at = r.values().keySet().stream().filter(k -> k.equalsIgnoreCase(step)).findFirst().map(r::get).orElse(null);
        }
        return at;
    }

    /** The first matching row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first rows (at most top) in the order given. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = select(entityName, selectFields, filters, orderBy);
        while (rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, Integer.MAX_VALUE);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.find(entityName, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return select(entityName, selectFields, filters, null);
    }

    /** The stored rows sorted first (a field not selected orders too), then cut down to the selected names. */
    private static DynamicObjectCollection select(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : Store.sort(Store.find(entityName, filters), orderBy)) {
            DynamicObject flat = new DynamicObject(entityName);
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("(?i)\\s+(as\\s+)?");
                Object value = read(row, parts[0].trim());
                flat.set(parts[parts.length - 1].trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(flat);
        }
        return result;
    }
}
