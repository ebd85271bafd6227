/*
 * Sets up the portal parameter form when its data is created. Field visibility follows two
 * checkbox values, and the environment (OEM, metadata database type, global deployment) hides or
 * narrows options. propertyChanged keeps the checkbox-driven visibility in step afterwards.
 * mainpage_tab_key is shown only while checkmainpage_tab_key is true, and update_between_time only
 * while form_save_change_enable is true.
 */
package kd.bos.portal.plugin.param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.util.GlobalDeployUtils;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.util.StringUtils;

public class PortalParameterPlugin extends AbstractFormPlugin {

    private static final String MAINPAGE_TAB_KEY = "mainpage_tab_key";
    private static final String CHECKMAINPAGE_TAB_KEY = "checkmainpage_tab_key";

    @Override
    public void afterCreateNewData(EventObject e) {
        Object mainPageTab = this.getModel().getValue(MAINPAGE_TAB_KEY);
        // The checkbox is derived from stored data: a non-empty mainpage_tab_key value ticks it
        // and shows the field, while null or empty unticks it and hides the field.
        boolean isTabKeyVisible = mainPageTab != null && StringUtils.isNotEmpty(mainPageTab.toString());
        this.getModel().setValue(CHECKMAINPAGE_TAB_KEY, isTabKeyVisible);
        this.getView().setVisible(isTabKeyVisible, MAINPAGE_TAB_KEY);
        // Applies the save-change visibility rule once for the loaded value; later changes arrive
        // through propertyChanged.
        this.billCountChange();
        //OEM环境隐藏打开云之家参数
        boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
        if (oemEnv) {
            this.getView().setVisible(false, "flexpanelap231", "showcontent");
        }
        // The case-insensitive search option and its panel stay visible only when the meta route's
        // database is PostgreSQL.
        boolean isPg = DB.getDBType(DBRoute.meta) == DBType.PostgreSQL;
        if(!isPg) {
            this.getView().setVisible(false, "flexpanelap32", "case_insensitive_search");
        }

        //全球部署时只保留打开云之家选项
        boolean isGlobalDeploy = GlobalDeployUtils.isGlobalDeploy(RequestContext.get().getTenantId());
        if(isGlobalDeploy){
            ComboEdit comboEdit = (ComboEdit)this.getControl("showcontent");
            List<ComboItem> list = new ArrayList<>();
            ComboItem comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("打开云之家", "PortalParameterPlugin_0", "bos-portal-plugin", new Object[0])),"1");
            list.add(comboItem);
            // Replaces every showcontent combo item with the single item whose value is "1".
            comboEdit.setComboItems(list);

            String showcontent = (String) this.getModel().getValue("showcontent");
            if(showcontent != null){
                // The stored value is comma separated and is reduced to "1" when "1" is among its
                // parts, otherwise cleared; for example "1,2" becomes "1" and "2,3" becomes "". A
                // null value is left untouched.
                String[] split = showcontent.split(",");
                String showYzj = "1";
                if(Arrays.asList(split).contains(showYzj)){
                    this.getModel().setValue("showcontent",showYzj);
                }else{
                    this.getModel().setValue("showcontent","");
                }
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        switch (name) {
            case CHECKMAINPAGE_TAB_KEY:
                newPortalChange();
                break;
            case "form_save_change_enable":
                billCountChange();
                break;
            default:
                break;
        }
    }

    private void newPortalChange() {

        Object result = this.getModel().getValue(CHECKMAINPAGE_TAB_KEY);
        // Boolean.parseBoolean yields true only for "true" in any case, so any other text hides
        // the field.
        boolean isVisible = Boolean.parseBoolean(result.toString());
        this.getView().setVisible(isVisible, MAINPAGE_TAB_KEY);
        // Unticking also clears the tab key, so a hidden field keeps no value.
        if (!isVisible) {
            this.getModel().setValue(MAINPAGE_TAB_KEY, "");
        }
    }

    private void billCountChange() {

        Object result = this.getModel().getValue("form_save_change_enable");
        boolean isVisible = Boolean.parseBoolean(result.toString());
        this.getView().setVisible(isVisible, "update_between_time");
    }
}
