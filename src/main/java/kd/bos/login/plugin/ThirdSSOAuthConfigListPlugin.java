/*
 * List-page handler for third_sso_auth_config records that acts once a toolbar operation has
 * finished. A detection operation opens a modal form that carries the single selected row. Enable
 * and disable rewrite the enable flag on every selected record. Setting the default login page
 * first asks for confirmation, and the answer comes back in confirmCallBack under the same
 * callback id. That method rereads the selection and leaves the chosen record as the only one
 * flagged as the default login page.
 */
package kd.bos.login.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ThirdSSOAuthConfigListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for toolbar item clicks so their events reach this plugin; itemClick itself
        // only defers to the base list plugin.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The handler runs after the operation, so its key tells which toolbar action ran. The
        // selection is read once here and shared by every branch below.
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        ListSelectedRowCollection list = this.getSelectedRows();
        if("detec_accessurl".equals(opKey)) {
            // The detection form and the default-page setting both act on exactly one record. With
            // zero or several selected rows they show the same tip and stop.
            if (list == null || list.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ThirdSSOAuthConfigListPlugin_0", "bos-portal-plugin"));
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("third_ssoconfig_detec");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The whole selected-row collection is passed under "selectedRows", so the detection
            // form reads the record from its own custom parameters.
            formShowParameter.setCustomParam("selectedRows", list);
            this.getView().showForm(formShowParameter);
        } else if ("set_default_login_page".equals(opKey)) {
            if (list == null || list.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ThirdSSOAuthConfigListPlugin_0", "bos-portal-plugin"));
                return;
            }
            // Nothing is saved here. The confirm dialog carries callback id
            // set_default_login_page, and the update happens in confirmCallBack only after the
            // user answers.
            this.getView().showConfirm(ResManager.loadKDString("设置指定单点登录认证系统作为当前系统的登录页，在当前系统未登录时，跳转至单点认证系统的登录页并使用该系统的账号登录访问当前系统。", "ThirdSSOAuthConfigListPlugin_2", "bos-portal-plugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener( "set_default_login_page",this));
        }
        // Keys of all selected rows are collected, so disable and enable apply to every selected
        // record. Example: with three rows selected, "disable" passes three keys with "0".
        Object [] pkVal= list.getPrimaryKeyValues();
        //更新状态接口
        if (StringUtils.equals("disable", opKey)) {
            //禁用
            updateData(pkVal,"0");
        } else if (StringUtils.equals("enable", opKey)) {
            //启用
            updateData(pkVal,"1");
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The selection is read again here rather than carried over from afterDoOperation, so it
        // reflects the rows selected when the dialog closes.
        if ("set_default_login_page".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            ListSelectedRowCollection list = this.getSelectedRows();
            Object pkVal = list.get(0).getPrimaryKeyValue();
            // Every record currently flagged as default is loaded and cleared before the chosen
            // one is set. This keeps the chosen record as the only one left with
            // default_login_page "1".
            DynamicObject[] array = BusinessDataServiceHelper.load("third_sso_auth_config", "id,default_login_page,modifytime", new QFilter[]{new QFilter("default_login_page", "=", "1")});
            List<DynamicObject> updateList=new ArrayList<>(8);
            for(DynamicObject thirdAuthConfigData:array){
                thirdAuthConfigData.set("default_login_page", "0");
                thirdAuthConfigData.set("modifytime", new Date());
                updateList.add(thirdAuthConfigData);
            }
            // The update call is skipped when no record was flagged yet, for example the first
            // time a default is chosen.
            if(updateList.size()>0){
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
            // The chosen record is loaded by its key after the clear and then flagged. A record
            // that was already the default therefore ends up flagged again.
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pkVal, "third_sso_auth_config");
            data.set("default_login_page", "1");
            data.set("modifytime",new Date());
            SaveServiceHelper.save(new DynamicObject[]{data});
            this.getView().showSuccessNotification(ResManager.loadKDString("设置默认登录页成功。", "ThirdSSOAuthConfigListPlugin_1", "bos-portal-plugin"));
            // Refreshes the list so the new default flag and modify time show at once.
            this.getView().updateView();
        }
    }

    /**
     * Sets enable to the given "0" or "1" only on loaded records whose current value differs.
     * Records already in that state keep their modifytime and are not saved. Example: enabling two
     * records where one is already "1" saves only the other, and if nothing changes no update call
     * is made.
     */
    private void updateData(Object[] pkVal,String enable){
        List<DynamicObject> updateList=new ArrayList<>(8);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("third_sso_auth_config");
        DynamicObject[] data = BusinessDataServiceHelper.load(pkVal, mainEntityType);
        for(DynamicObject obj:data){
            if(!enable.equals(obj.getString("enable"))){
                obj.set("enable", enable);
                obj.set("modifytime",new Date());
                updateList.add(obj);
            }
        }
        if(updateList.size()>0){
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
    }
}
