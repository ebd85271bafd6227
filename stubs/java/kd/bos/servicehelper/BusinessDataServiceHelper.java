// Stand-in for the host platform's data loading service: reads the stand-in's store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The matching rows, whole (the property list is not needed to read a schemaless row). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The matching rows in the order given ("field [asc|desc], ..."). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.sort(Store.find(entityName, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(dataEntities);
    }

    /** The first rows (at most top) in the order given. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Store.sort(Store.find(entityName, filters), orderBy);
        return rows.subList(0, Math.min(top, rows.size())).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        Store.sort(Store.find(entityName, filters), orderBy).forEach(r -> rows.put(r.getPkValue(), r));
        return rows;
    }

    /** The matching rows by id, in store order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        Store.find(entityName, filters).forEach(r -> rows.put(r.getPkValue(), r));
        return rows;
    }

    /** The rows of these ids. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.find(type.getName(), new QFilter("id", "in", pks)).toArray(new DynamicObject[0]);
    }

    /** The first matching row, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The row of this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> rows = Store.find(entityName, new QFilter("id", "=", pk));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first matching row, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** The row of this id, or null (the property list is not needed to read a schemaless row). */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The first matching row, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
