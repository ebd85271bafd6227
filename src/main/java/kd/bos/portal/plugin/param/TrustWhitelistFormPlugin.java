/*
 * Edits a trust whitelist as one entry row per item and hands it back to the form that opened it
 * as a single string. afterCreateNewData splits the "whitelist" custom param on ';' into ipport
 * rows. The OK button joins the non-blank ipport values back, each followed by ';', returns that
 * string to the parent and closes this form.
 */
package kd.bos.portal.plugin.param;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class TrustWhitelistFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY_PREFIX = "entryentity";
    private static final String IPPORT = "ipport";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object whitelist = getView().getFormShowParameter().getCustomParam("whitelist");
        // A null or blank param leaves the entry with its default rows.
        if (whitelist != null && StringUtils.isNotBlank(whitelist.toString())) {
            updateEntryData(ENTRY_ENTITY_PREFIX, whitelist.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // 确认
        if ("btnok".equals(key)) {
            DynamicObjectCollection entryEntityData = getModel().getEntryEntity(ENTRY_ENTITY_PREFIX);
            StringBuilder data = new StringBuilder();
            // Blank rows are skipped, so rows "a", "" and "b" return "a;b;"; with no filled rows
            // the parent gets an empty string, not null.
            for (int i = 0; i < entryEntityData.size(); i++) {
                DynamicObject dynamicObject = entryEntityData.get(i);
                if (StringUtils.isNotBlank(dynamicObject.getString(IPPORT))) {
                    data.append(dynamicObject.getString(IPPORT)).append(";");
                }
            }
            getView().returnDataToParent(data.toString());

            this.getView().close();
        }
    }

    private void updateEntryData(String entryName, String whitelist) {
        DynamicObjectCollection entryEntityData = getModel().getEntryEntity(entryName);
        // String.split drops trailing empty strings, so "a;b;" yields two rows, while an inner
        // empty part such as the middle of "a;;b" still makes a blank row.
        String[] dataArray = whitelist.split(";");
        // Existing rows are deleted and exactly one new row per part is created before values are
        // set, all between beginInit and endInit. The entry control is then refreshed so the
        // rebuilt rows show.
        getModel().beginInit();
        getModel().deleteEntryData(entryName);
        getModel().batchCreateNewEntryRow(entryName, dataArray.length);
        for (int i = 0; i < dataArray.length; i++) {
            DynamicObject dynamicObject = entryEntityData.get(i);
            dynamicObject.set(IPPORT, dataArray[i]);
        }
        getModel().endInit();
        getView().updateView(entryName);
    }

}
