// The host stand-in's data: one in-memory list of rows per entity number, the id sequence, the settings
// the stand-in answers from, and a record of the rows a run stored, changed or deleted.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Pattern LANG = Pattern.compile("[a-z]{2}_[A-Z]{2}|GLang");
    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?(?: (\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> SETTINGS = new HashMap<>();
    private static final Map<String, String> CHANGES = new LinkedHashMap<>();
    private static final Map<String, Long> LAST_SAVED = new HashMap<>();
    private static long nextId = 100000L;
    private static final Properties REFERENCES = new Properties();

    static {
        try (java.io.InputStream in = Store.class.getResourceAsStream("/standin/references.properties")) {
            REFERENCES.load(in);
        } catch (java.io.IOException | NullPointerException e) {
            throw new IllegalStateException("standin/references.properties", e);
        }
    }

    private Store() {
    }

    /** The system properties a run's data set. */
    private static final java.util.Set<String> SYSTEM_PROPERTIES = new java.util.HashSet<>();

    /** A system property a run sets (cleared on reset). */
    public static void setSystemProperty(String key, String value) {
        SYSTEM_PROPERTIES.add(key);
        System.setProperty(key, value);
    }

    static void reset() {
        SYSTEM_PROPERTIES.forEach(System::clearProperty);
        SYSTEM_PROPERTIES.clear();
        TABLES.clear();
        SETTINGS.clear();
        CHANGES.clear();
        LAST_SAVED.clear();
        nextId = 100000L;
    }

    /**
     * Loads {"entity": [{row}, ...], "$group": {key: value}}: rows into the store, "$" keys into the settings
     * group of that name (public, system, properties, ...), "$cache": {region: {key: value}} into the caches,
     * "$systemproperties" into the JVM's system properties (cleared on reset). A
     * nested object is a reference row, or a multilingual text when all its keys are languages; an array of
     * objects is an entry; a text such as "today-1 08:30" is a time relative to today.
     */
    public static void seed(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            if ("$cache".equals(e.getKey())) {
                ((JSONObject) e.getValue()).forEach((region, keys) -> ((JSONObject) keys)
                        .forEach((k, v) -> MemoryCache.region(region).values.put(k, String.valueOf(v))));
                continue;
            }
            if ("$systemproperties".equals(e.getKey())) {
                ((JSONObject) e.getValue()).forEach((k, v) -> {
                    SYSTEM_PROPERTIES.add(k);
                    System.setProperty(k, String.valueOf(v));
                });
                continue;
            }
            if (e.getKey().startsWith("$")) {
                settings(e.getKey().substring(1)).putAll((JSONObject) e.getValue());
                continue;
            }
            for (Object row : (JSONArray) e.getValue()) {
                DynamicObject obj = toRow(e.getKey(), (JSONObject) row);
                rows(e.getKey()).add(obj);
                if (obj.getPkValue() instanceof Number) {
                    nextId = Math.max(nextId, ((Number) obj.getPkValue()).longValue() + 1);
                }
            }
        }
    }

    private static DynamicObject toRow(String entity, JSONObject src) {
        DynamicObject row = new DynamicObject(entity);
        src.forEach((k, v) -> row.set(k, "id".equals(k) && v instanceof Integer ? Long.valueOf((Integer) v) : toValue(k, v)));
        return row;
    }

    private static Object toValue(String key, Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (!o.isEmpty() && o.keySet().stream().allMatch(k -> LANG.matcher(k).matches())) {
                LocaleString s = new OrmLocaleValue();
                o.forEach((k, x) -> s.put(k, String.valueOf(x)));
                return s;
            }
            return toRow(null, o);
        }
        if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((JSONArray) v).forEach(x -> rows.add(toRow(key, (JSONObject) x)));
            return rows;
        }
        if (v instanceof String && TODAY.matcher((String) v).matches()) {
            return today((String) v);
        }
        if (v instanceof JSONArray && ((JSONArray) v).isEmpty()) {
            // an empty entry (or list)
            return new DynamicObjectCollection();
        }
        return v instanceof JSONArray ? new ArrayList<>((JSONArray) v) : v;
    }

    /** "today", "today-1 08:30" or "today+2 17:00:05": a time relative to today (a run's data stays current). */
    private static java.util.Date today(String text) {
        Matcher m = TODAY.matcher(text);
        m.matches();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
        c.set(java.util.Calendar.HOUR_OF_DAY, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
        c.set(java.util.Calendar.MINUTE, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
        c.set(java.util.Calendar.SECOND, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** A settings group: system, public and custom parameters, properties. */
    public static Map<String, Object> settings(String group) {
        return SETTINGS.computeIfAbsent(group, g -> new LinkedHashMap<>());
    }

    /** The live rows of an entity, in store order. */
    public static List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /**
     * Copies of the rows that all filters hold for, in store order; a reference the references file names
     * reads the referenced row as it is now.
     */
    public static List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : rows(entity)) {
            DynamicObject row = (DynamicObject) Values.copy(stored);
            for (String key : REFERENCES.stringPropertyNames()) {
                String property = key.substring(key.indexOf('.') + 1);
                if (key.startsWith(entity + ".") && row.get(property) instanceof DynamicObject) {
                    DynamicObject now = byId(REFERENCES.getProperty(key), ((DynamicObject) row.get(property)).getPkValue());
                    if (now != null) {
                        row.set(property, Values.copy(now));
                    }
                }
            }
            boolean hold = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                hold &= f == null || f.matches(row);
            }
            if (hold) {
                found.add(row);
            }
        }
        return found;
    }

    /** A copy of all rows, ids and changes, for a transaction to put back. */
    public static Object snapshot() {
        Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
        TABLES.forEach((k, rows) -> tables.put(k, new ArrayList<>(rows.stream().map(r -> (DynamicObject) Values.copy(r)).toList())));
        return new Object[] { tables, new LinkedHashMap<>(CHANGES), nextId };
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        TABLES.clear();
        TABLES.putAll((Map<String, List<DynamicObject>>) s[0]);
        CHANGES.clear();
        CHANGES.putAll((Map<String, String>) s[1]);
        nextId = (Long) s[2];
    }

    /** Rows in the order "field [asc|desc], ..." gives (dotted fields read through references). */
    public static List<DynamicObject> sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return rows;
        }
        java.util.Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            java.util.Comparator<DynamicObject> by = (a, b) -> Values.compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by);
        }
        rows.sort(order);
        return rows;
    }

    /**
     * The row a reference property holds when it is set to a plain value: the referenced entity's row of
     * that id, else of that number (an id alone when neither is stored).
     */
    public static DynamicObject reference(String entity, Object value) {
        DynamicObject row = byId(entity, value);
        if (row == null) {
            row = rows(entity).stream().filter(r -> Values.same(r.get("number"), value)).findFirst().orElse(null);
        }
        if (row == null) {
            row = new DynamicObject(entity);
            row.set("id", value);
        }
        return (DynamicObject) Values.copy(row);
    }

    public static long nextId() {
        return nextId++;
    }

    /** Inserts a row without id (taking the next id) or with an id not stored yet; else merges its values into the stored row. */
    public static Object save(DynamicObject row) {
        String entity = row.getEntityName();
        Object id = row.getPkValue();
        if (id == null || Values.same(id, 0)) {
            id = nextId();
            row.set("id", id);
        }
        DynamicObject stored = byId(entity, id);
        DynamicObject copy = (DynamicObject) Values.copy(row);
        for (String key : REFERENCES.stringPropertyNames()) {
            String property = key.substring(key.indexOf('.') + 1);
            Object value = copy.get(property);
            if (key.startsWith(entity + ".") && value != null && !(value instanceof DynamicObject)) {
                copy.set(property, reference(REFERENCES.getProperty(key), value));
            }
        }
        LAST_SAVED.put(entity, System.currentTimeMillis());
        if (stored == null) {
            rows(entity).add(copy);
            CHANGES.putIfAbsent(entity + "#" + id, "insert");
        } else {
            stored.values().putAll(copy.values());
            CHANGES.putIfAbsent(entity + "#" + id, "update");
        }
        return id;
    }

    public static void delete(String entity, Object id) {
        DynamicObject stored = byId(entity, id);
        if (stored != null) {
            LAST_SAVED.put(entity, System.currentTimeMillis());
            rows(entity).remove(stored);
            CHANGES.put(entity + "#" + id, "delete");
        }
    }

    public static DynamicObject byId(String entity, Object id) {
        for (DynamicObject row : rows(entity)) {
            if (Values.same(row.getPkValue(), id)) {
                return row;
            }
        }
        return null;
    }

    /** Prints each row a run inserted, updated or deleted, as it stands now. */
    static void printChanges() {
        CHANGES.forEach((key, kind) -> {
            String entity = key.substring(0, key.lastIndexOf('#'));
            String id = key.substring(key.lastIndexOf('#') + 1);
            DynamicObject row = byId(entity, id);
            Out.print(kind + " " + entity + " " + id + ("delete".equals(kind) || row == null ? "" : " " + Out.json(row)));
        });
    }

    /** The message centre, answering from the store. */
    public static kd.bos.workflow.message.api.IMessageCenterService messageCentre() {
        return new MessageCentre();
    }

    /** When a run last saved or deleted a row of the entity (epoch milliseconds), or null. */
    public static Long lastSaved(String entity) {
        return LAST_SAVED.get(entity);
    }
}
