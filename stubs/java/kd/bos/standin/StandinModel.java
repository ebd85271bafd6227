// The host stand-in's data model: the form entity's row, with its entries; values are converted to the
// view file's field types, and a change fires propertyChanged outside beginInit/endInit.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;

public class StandinModel extends AbstractFormDataModel {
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

    /**
     * A new row: a field starts at its view file default, else as the platform's fields do: false for a
     * boolean, 0 for a number, "" for text.
     */
    void createNewData() {
        data = newRow(meta.entity, null);
        if (meta.parameters != null) {
            Store.settings(meta.parameters).forEach((k, v) -> data.set(k, toField(k, v)));
        }
    }

    @Override
    public void putContextVariable(String key, Object value) {
        // the stand-in's entries are filtered and sorted by the plug-ins themselves: nothing reads it
    }

    /** Creates one entry row per batch row, with its values. */
    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        for (Object[] row : values.getRows()) {
            DynamicObject created = getEntryEntity(entryKey).get(createNewEntryRow(entryKey));
            for (int i = 0; i < values.getFields().size(); i++) {
                created.set(values.getFields().get(i), row[i]);
            }
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        // the stand-in keeps no changed flag: nothing asks for it
    }

    private DynamicObject newRow(String entity, String entry) {
        DynamicObject row = new DynamicObject(entity);
        meta.fieldTypes.forEach((field, type) -> {
            // an entry row's text in no language stays unset
            Object initial = meta.defaults.containsKey(field) ? Values.convert(meta.defaults.get(field), type)
                    : entry != null && "localestring".equals(type) ? null : typeDefault(type);
            if (initial != null && java.util.Objects.equals(entry, meta.entryOf.get(field))) {
                row.set(field, initial);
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
        meta.fieldTypes.forEach((field, type) -> {
            if (data.get(field) == null && meta.entryOf.get(field) == null && typeDefault(type) != null) {
                data.set(field, typeDefault(type));
            }
        });
    }

    /** A field's value when none is given: false for a boolean, 0 for a number, "" for text, no text in any language. */
    private static Object typeDefault(String type) {
        if ("localestring".equals(type)) {
            return new kd.bos.dataentity.entity.OrmLocaleValue();
        }
        return Values.convert("boolean".equals(type) ? Boolean.FALSE : "string".equals(type) ? "" : type.matches("int|long|decimal") ? 0 : null, type);
    }

    @Override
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
        change(data, key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        change(getEntryEntity(entryKey(key)).get(rowIndex), key, value, rowIndex);
    }

    /**
     * Sets a value between the change events (outside beginInit/endInit); the same value again (a reference:
     * the same id) changes nothing, and a value a beforePropertyChanged handler writes into the field itself
     * stands instead of the one being set.
     */
    private void change(DynamicObject row, String key, Object value, int rowIndex) {
        Object old = row.get(key);
        Object now = toField(key, value);
        if (java.util.Objects.equals(old, now) || old instanceof DynamicObject && now instanceof DynamicObject && Values.same(old, now)) {
            return;
        }
        if (initDepth == 0) {
            view.fireBeforePropertyChanged(row, key, old, now, rowIndex);
            if (row.get(key) != old) {
                return;
            }
        }
        row.set(key, now);
        if (initDepth == 0) {
            view.firePropertyChanged(row, key, old, now, rowIndex);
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
