/*
 * Edits the current user's table-style and font-size display settings and applies each change at
 * once. afterCreateNewData loads the user's cached bos_user_params_config record and copies its
 * table-style fields and the fontsize entry of its JSON config into the model. It disables the
 * style panels when there is no record or the master switch is off. Every later field change in
 * propertyChanged is saved through NewPortalUtils and pushed to the client as actions built by
 * addTableSettingAction and addUserDisplaySettingAction. The static tableStyleColumnMap links
 * model field keys to the parameter names used in the client's table-setting action.
 */
package kd.bos.portal.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.NewPortalUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户的显示设置
 *
 */
public class DisplaySettingPlugin extends AbstractFormPlugin {

    private static final String ALL_ENABLE = "tableallenable";
    private static final String STRIPED = "tableisgridstriped";
    private static final String VERTICAL = "tablevertical";
    private static final String DISPLAY_MODE = "tabledisplaymode";
    private static final String ROWHIGH = "tablerowhigh";
    private static final String MODIFY_TABLE_SETTING = "modifyTableSetting";
    private static final String MODIFY_USERDISPLAY_SETTING = "modifyUserDisplaySetting";
    private static final String FONTSIZE = "fontsize";

    /**
     * Maps model field keys to the parameter names sent in the modifyTableSetting action.
     * ALL_ENABLE has no entry, so it is never sent as a style parameter.
     */
    private static Map<String, String> tableStyleColumnMap = new HashMap<String, String>(0);

    static {
        tableStyleColumnMap.put(STRIPED, "isGridStriped");
        tableStyleColumnMap.put(VERTICAL, "verticalBordered");
        tableStyleColumnMap.put(DISPLAY_MODE, "columnResizeMode");
        tableStyleColumnMap.put(ROWHIGH, "rowHeightMode");
    }

    /**
     * Fields copied from the user record on load: the master switch first, then the four style
     * fields.
     */
    private static final List<String> TABLE_STYLE = Arrays.asList(ALL_ENABLE, STRIPED, VERTICAL, DISPLAY_MODE, ROWHIGH);

    @Override
    public void afterCreateNewData(EventObject e) {
        // 加载当前用户的配置
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("userid", "=", userId);
        DynamicObject userConfig = BusinessDataServiceHelper.loadSingleFromCache("bos_user_params_config", new QFilter[]{filter});

        // A missing record counts as switched off. When a record exists, only an explicit FALSE
        // disables the panels, so a null switch value leaves them enabled.
        if(userConfig == null || Boolean.FALSE.equals(userConfig.get(ALL_ENABLE))) {
            getView().setEnable(Boolean.FALSE, "globalpanel", "tablestyleflexpanel0");
        }
        if(userConfig != null) {
            TABLE_STYLE.forEach(key -> {
                Object value = userConfig.get(key);
                // Null or blank stored values are skipped, so the form's defaults stay in place
                // for them.
                if(value != null && StringUtils.isNotBlank(value.toString())) {
                    getModel().setValue(key, value);
                }
            });

            String config = userConfig.getString("config");
            if(StringUtils.isNotBlank(config)) {
                // config holds a JSON object, and only its fontsize entry is read here; other
                // entries are ignored.
                Map<String, String> configMap = (Map<String, String>) SerializationUtils.fromJsonString(config, Map.class);
                String fontsize = configMap.get(FONTSIZE);
                if(StringUtils.isNotBlank(fontsize)) {
                    getModel().setValue(FONTSIZE, fontsize);
                }
            }
        }
        // Clears the dirty flag so that values loaded from storage are not treated as unsaved user
        // edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Every change first sends the client the current master-switch value under both
        // modifyTableSetting and userGlobalSetting, before any setting-specific action is added.
        Object enable = getModel().getValue(ALL_ENABLE);
        IClientViewProxy proxy = ((IClientViewProxy) this.getView().getService(IClientViewProxy.class));
        proxy.addAction(MODIFY_TABLE_SETTING, enable);
        proxy.addAction("userGlobalSetting", enable);
        Object value = getModel().getValue(name);

        if(ALL_ENABLE.equals(name)) {
            getView().setEnable(Boolean.valueOf(Boolean.TRUE.equals(value)), "globalpanel", "tablestyleflexpanel0");

            NewPortalUtils.saveCommonSetting(name, value);
            // Only a value whose text is exactly "true" counts as on. Turning the switch off saves
            // it but adds no style or font actions beyond the switch value already sent.
            boolean allenable = value != null && "true".equals(value.toString());
            if(allenable) {
                addTableSettingAction(name, value);
                addUserDisplaySettingAction();
            }
        } else if(FONTSIZE.equals(name)) {
            // fontsize lives inside the JSON config and not in its own column, so it is saved with
            // saveConfig and not saveCommonSetting.
            NewPortalUtils.saveConfig(name, (String) value);
            addUserDisplaySettingAction();
        } else {
            // Reached for any other field, such as the four style fields; the field is saved as a
            // common setting and only its own style parameter is sent.
            NewPortalUtils.saveCommonSetting(name, value);
            addTableSettingAction(name, value);
        }
    }

    /**
     * Sends the current fontsize wrapped in a one-entry map. Nothing is sent while fontsize is
     * null.
     */
    private void addUserDisplaySettingAction() {
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);

        Object fontsize = getModel().getValue("fontsize");
        if(fontsize != null) {
            Map<String, Object> userDisplayMap = new HashMap<>(2);
            userDisplayMap.put(FONTSIZE, fontsize);
            proxy.addAction(MODIFY_USERDISPLAY_SETTING, userDisplayMap);
        }
    }

    /**
     * When name is ALL_ENABLE, every non-empty mapped style field is collected, so switching on
     * with tablerowhigh "2" and striped true sends {rowHeightMode: 2, isGridStriped: true}.
     * Otherwise only the changed field is sent, and only if it is mapped. Row height is converted
     * to an Integer, so non-numeric text throws NumberFormatException.
     */
    private void addTableSettingAction(String name, Object value) {
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(16);
        if(ALL_ENABLE.equals(name)) {
            tableStyleColumnMap.forEach((key, column) -> {
                Object tabValue = getModel().getValue(key);
                if(tabValue != null && StringUtils.isNotEmpty(tabValue.toString())) {
                    if(ROWHIGH.equals(key)) {
                        tabValue = Integer.valueOf(tabValue.toString());
                    }
                    map.put(column, tabValue);
                }
            });
        } else if(tableStyleColumnMap.containsKey(name)) {
            String param = tableStyleColumnMap.get(name);
            if(value != null && StringUtils.isNotEmpty(value.toString())) {
                if(ROWHIGH.equals(name)) {
                    value = Integer.valueOf(value.toString());
                }
                map.put(param, value);
            }
        }
        // 调用设置表格配置
        if(map.size() > 0) {
            // An empty map means there is nothing to change, so no action is queued.
            proxy.addAction(MODIFY_TABLE_SETTING, map);
        }
    }

}
