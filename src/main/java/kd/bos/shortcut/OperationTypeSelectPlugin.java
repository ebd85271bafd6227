/*
 * Lets the user pick one operation type from a grid and returns it to the form that opened this
 * one. On creation, afterCreateNewData loads every operation type and fills one grid row per type,
 * in seq order. It also stores each type's multilingual name and description, keyed by type id, as
 * JSON in the page cache, and copies the caller's rownum parameter into the model. Clicking btnok
 * or double-clicking a row calls returnDataToParent. That method reads the focused row and merges
 * in the cached multilingual texts through getMultiLang, which relies on the cache entry written
 * at creation.
 */
package kd.bos.shortcut;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.portal.util.SerializationUtils;

public class OperationTypeSelectPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {
    private static final String KEY_ENTRY = "entryentity";
    private static final String KEY_SEQ = "fid";
    private static final String KEY_OP_TYPE_ID = "ftype";
    private static final String KEY_NAME = "fname";
    private static final String KEY_DESC = "fcode";
    private static final String ROWNUM = "rownum";

    /**
     * Not read anywhere in this class.
     */
    private static final String entityOpParams[] = {"fvalidruledes", "fservice", "fserviceplugin", "fservicedesc"};
    /**
     * Map keys in the cached JSON. The same strings are the keys under which the serialized
     * multilingual texts are returned to the parent.
     */
    protected static final String OPERATION_TYPES_NAME_LANG = "operation_types_name_lang";
    protected static final String OPERATION_TYPES_DESC_LANG = "operation_types_desc_lang";
    /**
     * Page-cache key for the JSON written in afterCreateNewData and read back in getMultiLang.
     */
    private static final String OPERATION_TYPES_LANG = "operation_types_lang";


    @Override
    public void initialize() {
        final Button btn = (Button)this.getView().getControl("btnok");
        btn.addClickListener(this);

        EntryGrid entryGrid = getView().getControl("EntryEntity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        OperationTypes opTypes = OperationTypeLoader.loadAll();
        // Sorts the loaded list in place by ascending seq, so grid row i holds the i-th type in
        // that order.
        opTypes.getOpTypes().sort(new Comparator<OperationType>() {
            @Override
            public int compare(OperationType o1, OperationType o2) {
                return Long.compare(o1.getSeq(), o2.getSeq());
            }
        });

        int rowCount = this.getModel().getEntryRowCount(KEY_ENTRY);
        // Only adds the missing rows. Surplus rows are never removed, so with 5 existing rows and
        // 3 types, rows 3 and 4 keep their old values.
        if (rowCount < opTypes.getOpTypes().size()) {
            this.getModel().batchCreateNewEntryRow(KEY_ENTRY, opTypes.getOpTypes().size() - rowCount);
        }

        Map<String, Map<String, LocaleString>> values = new HashMap<>(2);
        Map<String, LocaleString> langNameMap = new HashMap<>(opTypes.getOpTypes().size());
        Map<String, LocaleString> langDescMap = new HashMap<>(opTypes.getOpTypes().size());
        for (int i = 0; i < opTypes.getOpTypes().size(); i++) {
            OperationType opType = opTypes.getOpTypes().get(i);
            this.getModel().setValue(KEY_SEQ, opType.getSeq(), i);
            this.getModel().setValue(KEY_OP_TYPE_ID, opType.getId(), i);
            this.getModel().setValue(KEY_NAME, opType.getName().toString(), i);
            // When a type has no description, its name is used, so the fcode cell is never left
            // empty for a type that has a name.
            this.getModel().setValue(KEY_DESC,
                    opType.getDesc() == null ? opType.getName().toString() : opType.getDesc().toString(), i);
            langNameMap.put(opType.getId(), opType.getName());
            langDescMap.put(opType.getId(), opType.getDesc() == null ? opType.getName() : opType.getDesc());
        }

        values.put(OPERATION_TYPES_NAME_LANG, langNameMap);
        values.put(OPERATION_TYPES_DESC_LANG, langDescMap);
        // The model holds only the current-language strings, so the full LocaleString values are
        // kept here for getMultiLang to read after later requests.
        this.getPageCache().putBigObject(OPERATION_TYPES_LANG, SerializationUtils.toJsonString(values));
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object params = fsp.getCustomParams();
        if (params != null) {
            Map<String, Object> map = (Map<String, Object>)params;
            // Keeps the caller's rownum in the model so returnDataToParent can pass it back
            // unchanged.
            this.getModel().setValue(ROWNUM, map.get(ROWNUM));
        }
    }

    public void click(final EventObject evt) {
        final String key = ((Control)evt.getSource()).getKey();
        if (key.equalsIgnoreCase("btnok")) {
            returnDataToParent();
        }
    }

    private void returnDataToParent() {
        AbstractGrid grid = getView().getControl("entryentity");
        // The focus row is negative when no row is selected, which leads to the tip message
        // instead of a return.
        int rowKey = grid.getEntryState().getFocusRow();
        IDataModel model = getModel();
        if (rowKey >= 0) {
            Map<String, Object> op = new HashMap<>();
            // The parent receives FCode from the fcode column, which holds the description or,
            // failing that, the name.
            op.put("FCode", model.getValue(KEY_DESC, rowKey));
            op.put("FName", model.getValue(KEY_NAME, rowKey));
            op.put("FType", model.getValue(KEY_OP_TYPE_ID, rowKey));
            op.put("rownum", this.getModel().getValue(ROWNUM));
            getMultiLang(model, op);
            this.getView().returnDataToParent(op);
            this.getView().close();
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择操作", "OperationTypeSelectPlugin_0", "bos-designer-plugin"));
        }

    }

    /**
     * Reads back the cached JSON as nested maps, picks the entries for the current ftype value,
     * and adds both as JSON strings under the OPERATION_TYPES_*_LANG keys.
     */
    private void getMultiLang(IDataModel model, Map<String, Object> op) {
        String bigObject = this.getPageCache().getBigObject(OPERATION_TYPES_LANG);
        // After the JSON round trip, each LocaleString comes back as a plain String-to-String map,
        // hence this cast.
        Map<String, Map<String, Map<String, String>>> mapValue = (Map<String, Map<String, Map<String, String>>>)
                SerializationUtils.fromJsonString(bigObject, Map.class);
        Map<String, Map<String, String>> descMapValue = mapValue.get(OPERATION_TYPES_DESC_LANG);
        Map<String, Map<String, String>> nameMapValue = mapValue.get(OPERATION_TYPES_NAME_LANG);
        Map<String, String> descMap = descMapValue.get(model.getValue(KEY_OP_TYPE_ID));
        Map<String, String> nameMap = nameMapValue.get(model.getValue(KEY_OP_TYPE_ID));
        op.put(OPERATION_TYPES_DESC_LANG, SerializationUtils.toJsonString(descMap));
        op.put(OPERATION_TYPES_NAME_LANG, SerializationUtils.toJsonString(nameMap));

    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        returnDataToParent();
        this.getView().close();
    }
}
