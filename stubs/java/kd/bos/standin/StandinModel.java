// The host stand-in's data model: the form entity's row, with its entries; values are converted to the
// view file's field types, and a change fires propertyChanged outside beginInit/endInit.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class StandinModel implements IDataModel {
    private final StandinView view;
    private final ViewMeta meta;
    private DynamicObject data;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    StandinModel(StandinView view, ViewMeta meta) {
        this.view = view;
        this.meta = meta;
        this.data = newRow(meta.entity, null);
    }

    /** A new row; its boolean fields start false, as the platform's check boxes do. */
    void createNewData() {
        data = newRow(meta.entity, null);
    }

    private DynamicObject newRow(String entity, String entry) {
        DynamicObject row = new DynamicObject(entity);
        meta.fieldTypes.forEach((field, type) -> {
            if ("boolean".equals(type) && java.util.Objects.equals(entry, meta.entryOf.get(field))) {
                row.set(field, Boolean.FALSE);
            }
        });
        return row;
    }

    /** The stored row of this id becomes the model's data (a form opened on an existing row). */
    void load(Object pk) {
        DynamicObject row = Store.byId(meta.entity, pk);
        if (row == null) {
            throw new IllegalArgumentException("no " + meta.entity + " row " + pk);
        }
        data = (DynamicObject) Values.copy(row);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /** A value as the field holds it: converted to its type, a reference set by id loaded from the store. */
    private Object toField(String key, Object value) {
        String ref = meta.refEntity(key);
        if (ref == null) {
            return Values.convert(value, meta.fieldTypes.get(key.toLowerCase(Locale.ROOT)));
        }
        if (value == null || "".equals(value) || value instanceof DynamicObject) {
            return "".equals(value) ? null : value;
        }
        return Store.reference(ref, value);
    }

    /** The entry that holds a field, as the view file's entry lines say. */
    public String entryKey(String key) {
        String entry = meta.entryOf.get(key.toLowerCase(Locale.ROOT));
        if (entry == null) {
            throw new IllegalArgumentException("field " + key + " is in no entry of form " + meta.formId);
        }
        return entry;
    }

    /** The row an entry's field without a row index reads and writes: the focused row (first: 0, a new row: it). */
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(Locale.ROOT), 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(Locale.ROOT), rowIndex);
    }

    private boolean inEntry(String key) {
        return meta.entryOf.containsKey(key.toLowerCase(Locale.ROOT));
    }

    @Override
    public Object getValue(String key) {
        if (inEntry(key)) {
            int row = getEntryCurrentRowIndex(entryKey(key));
            return row < getEntryRowCount(entryKey(key)) ? getValue(key, row) : null;
        }
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return getEntryEntity(entryKey(key)).get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (inEntry(key)) {
            setValue(key, value, getEntryCurrentRowIndex(entryKey(key)));
            return;
        }
        Object old = data.get(key);
        Object now = toField(key, value);
        data.set(key, now);
        changed(key, old, now, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject row = getEntryEntity(entryKey(key)).get(rowIndex);
        Object old = row.get(key);
        Object now = toField(key, value);
        row.set(key, now);
        changed(key, old, now, rowIndex);
    }

    private void changed(String key, Object old, Object now, int rowIndex) {
        if (initDepth == 0) {
            view.firePropertyChanged(key, old, now, rowIndex);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey.toLowerCase(Locale.ROOT));
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(newRow(entryKey.toLowerCase(Locale.ROOT), entryKey.toLowerCase(Locale.ROOT)));
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** Removes the entry rows that hold no value. */
    @Override
    public void clearNoDataRow() {
        for (Object v : data.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).removeIf(row -> row.values().values().stream()
                        .allMatch(x -> x == null || "".equals(x)));
            }
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }
}
