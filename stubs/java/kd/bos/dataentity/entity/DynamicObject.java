// Stand-in for the host platform's data row: schemaless, a map of property to value.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.standin.Values;

public class DynamicObject extends DataEntityBase {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this((String) null);
    }

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(DynamicObjectType type) {
        this(type.getName());
    }

    /** The entity number this row belongs to (null for a nested reference). */
    public String getEntityName() {
        return entityName;
    }

    public BasedataEntityType getDataEntityType() {
        return new BasedataEntityType(entityName, new java.util.ArrayList<>(values.keySet()));
    }

    /** The live property map, for the stand-in's store and printing. */
    public Map<String, Object> values() {
        return values;
    }

    /**
     * A property's value; a dotted name reads through references ("locale.number"); "<reference>_id" reads a
     * reference's id.
     */
    public Object get(String property) {
        if (!values.containsKey(property) && property.endsWith("_id") && values.containsKey(property.substring(0, property.length() - 3))) {
            Object ref = values.get(property.substring(0, property.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (values.containsKey(property) || property.indexOf('.') < 0) {
            return values.get(property);
        }
        Object at = values.get(property.substring(0, property.indexOf('.')));
        return at instanceof DynamicObject ? ((DynamicObject) at).get(property.substring(property.indexOf('.') + 1)) : null;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String property) {
        Object v = get(property);
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : Values.toStr(v);
    }

    public long getLong(String property) {
        BigDecimal v = Values.toDecimal(get(property));
        return v == null ? 0L : v.longValue();
    }

    public int getInt(String property) {
        BigDecimal v = Values.toDecimal(get(property));
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String property) {
        return Values.toBool(get(property));
    }

    public BigDecimal getBigDecimal(String property) {
        return Values.toDecimal(get(property));
    }

    public Date getDate(String property) {
        return Values.toDate(get(property));
    }

    public ILocaleString getLocaleString(String property) {
        Object v = get(property);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        if (v instanceof Map) {
            LocaleString s = new LocaleString();
            ((Map<?, ?>) v).forEach((k, x) -> s.put(String.valueOf(k), Values.toStr(x)));
            return s;
        }
        return new LocaleString(Values.toStr(v));
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    /** An entry or multi-value property, made empty on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object v = values.get(property);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection();
            values.put(property, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return String.valueOf(Values.plainTree(this));
    }

    /** The value of the row's property at this position, in the order the row holds them (null past the end). */
    public Object get(int index) {
        return index >= 0 && index < values.size() ? new java.util.ArrayList<>(values.values()).get(index) : null;
    }
}
