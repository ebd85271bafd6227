/*
 * Form plugin for an app blacklist entry that has an org field and an app field. When the app
 * picker list opens, it leaves out apps that ManageServiceHelper reports as disabled. The org
 * picker runs in base-admin mode. After the app field binds its data, the shown text is replaced
 * by the app name looked up through AppListPlugin's dictionaries.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.devportal.plugin.AppListPlugin;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.smc.ManageServiceHelper;

public class AllUserAppBlackListEditPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, BasedataEditListener {

    /**
     * The app field's listeners are attached in initialize; if the form has no "app" control,
     * neither the filter nor the name replacement takes effect.
     */
    public void initialize() {
        super.initialize();
        BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("app");
        if(basedataEdit != null){
            basedataEdit.addBeforeF7SelectListener(this);
            basedataEdit.addBasedataEditListener(this);
        }
    }
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Base-admin mode is set both on the control here and as the isOrgBaseAdmin custom
        // parameter in beforeF7Select, so the picker list also receives it.
        OrgEdit orgEdit = (OrgEdit) getView().getControl("org");
        if(orgEdit != null){
            orgEdit.setIsOrgBaseAdmin(true);
            orgEdit.addBeforeF7SelectListener(this);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
        if(event.getProperty() instanceof OrgProp){
            listShowParameter.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
        }
        if(event.getProperty() instanceof BasedataProp){
            BasedataProp basedataProp = (BasedataProp) event.getProperty();
            if("app".equals(basedataProp.getName())) {
                // An empty or null set leaves the picker unfiltered. Otherwise the filter is added
                // to the list parameter's own filter list, so all disabled ids are excluded, for
                // example ids {a, b} become "id not in (a, b)".
                Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
                if (CollectionUtils.isEmpty(disabledAppIds)) {
                    return;
                } else{
                    List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
                    QFilter appFilter = new QFilter("id", "not in", disabledAppIds);
                    filters.add(appFilter);
                }
            }
          }
    }

    /**
     * Each lookup that fails (no entity, no id property, null id, no dictionary, no entry for the
     * id, no name) returns early and keeps the default display text.
     */
    public void afterBindingData(AfterBindingDataEvent evt){
        //AfterBinding app basedata change app name
        DynamicObject dataEntity = (DynamicObject)evt.getDataEntity();
        if(dataEntity == null){
            return;
        }

        BasedataEntityType dt = (BasedataEntityType) dataEntity.getDataEntityType();
        IDataEntityProperty property = dt.findProperty("id");
        if(property == null){
            return;
        }
        Object idObj = property.getValue(dataEntity);
        if(idObj == null){
            return;
        }
        String appId = idObj.toString();

        // The dictionary service takes a list, so the single bound id is wrapped; the result is
        // keyed by that same id string.
        List<String> appIds  = new ArrayList<>();
        appIds.add(appId);

        Map<String, Map<String, Object>> dictionaries = AppListPlugin.getDictionaries(appIds);
        if(dictionaries == null){
            return;
        }

        Map<String, Object> appMap = dictionaries.get(appId);
        if(appMap == null){
            return;
        }
        Object extName = appMap.get("name");
        if(extName != null){
            evt.setDisplayProp(extName.toString());
        }
    }
}
