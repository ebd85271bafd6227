/*
 * Abstract form plugin behind a list page of third-party app authorization configurations.
 * Subclasses supply the config form id, an optional detection form id, the IM type and the loading
 * of the app card entry. After data binding, it fills the card entry and the newest authorization
 * log rows of that IM type. Clicks open the config form in a tab, a detection modal or a delete
 * confirmation. Toggling the enable switch checks permission, asks for confirmation and saves the
 * change. The app id is carried between propertyChanged and confirmCallBack through the page
 * cache.
 */
package kd.bos.login.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractThirdAppAuthPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(AbstractThirdAppAuthPlugin.class);

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    protected static final String ENABLE = "enable";
    /**
     * These callback ids route confirmCallBack. Each is set by the dialog that was shown: delete,
     * enable or disable.
     */
    private static final String THIRDAPP_CONFIRM_DELETE = "thirdapp_confirm_delete";
    private static final String THIRDAPP_CONFIRM_ENABLE = "thirdapp_confirm_enable";
    private static final String THIRDAPP_CONFIRM_DISABLE = "thirdapp_confirm_disable";
    /**
     * Page-cache key under which propertyChanged stores the id of the app being toggled, for
     * confirmCallBack to read.
     */
    private static final String CURRENT_OP_ID = "current_op_id";
    private static final String APP_ENTITY = "appentity";
    private static final String LOGENTRYENTITY = "logentryentity";

    protected abstract String getFormId();
    protected abstract String getConfigDetecFormId();
    protected abstract void initalEntityData();
    protected abstract Long getImType();

    /**
     * Returns a message for a log resource id. getMsg uses it as a String.format pattern, with the
     * log's opdesc as the argument.
     */
    protected abstract String getErrorCodeMsg(String resourceId);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key registered here must match a case in click. The enable key is registered as
        // well, although its changes are handled in propertyChanged.
        addClickListeners("createapppabel","createappicon","createapplabel","editap","deleteap",ENABLE,"connectdetec","namepanel");
        addItemClickListeners("toolbarap");
    }

    public void createNewData(BizDataEventArgs e) {
        // 启用分录服务端过滤排序
        getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The subclass card entry is loaded first, then the log entry; both run on every bind.
        initalEntityData();
        initalThirdAuthLogEntityData();
    }

    /**
     * The log entry is always cleared first. Then up to 10000 records matching getImType are read,
     * newest optime first. If none are found, the method returns and the entry stays empty.
     */
    private void initalThirdAuthLogEntityData() {
        clearOldNotify(LOGENTRYENTITY);
        QFilter thirdTypeFilter = new QFilter("imtype", "=", getImType());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_log_thirdapp_auth",
                "id, corpid, agentid, opdesc, url, optime, status, resourceid", new QFilter[] {thirdTypeFilter}, "optime desc", 10000);
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // All rows are created in a single batch between beginInit and endInit. The entry is then
        // refreshed on the client with updateView.
        model.beginInit();
        // The field order here must match the value order in addRow below. The opdesc column
        // receives the text built by getMsg, not the raw opdesc.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("corpid");
        vs.addField("agentid");
        vs.addField("opdesc");
        vs.addField("url");
        vs.addField("status");
        vs.addField("optime");
        for (DynamicObject dynamicObject : dynamicObjects) {
            vs.addRow(new Object[] {dynamicObject.get("corpid"), dynamicObject.get("agentid"), getMsg(dynamicObject),
                    dynamicObject.get("url"), dynamicObject.get("status"), dynamicObject.get("optime")});
        }
        model.batchCreateNewEntryRow(LOGENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(LOGENTRYENTITY);
    }

    /**
     * Example: a resourceid whose template is "failed: %s" with opdesc "timeout" yields "failed:
     * timeout". If formatting throws, or opdesc is blank, a non-blank template is returned as is.
     * A blank resourceid, or a blank template, falls back to opdesc.
     */
    private String getMsg(DynamicObject dynamicObject) {
        String resourceid = dynamicObject.getString("resourceid");
        String opdesc = dynamicObject.getString("opdesc");
        if (StringUtils.isNotBlank(resourceid)) {
            String msg = getErrorCodeMsg(resourceid);
            if (StringUtils.isNotBlank(opdesc)) {
                try {
                    return String.format(msg, opdesc);
                } catch (Exception e) {
                    logger.info("format fail:" + opdesc);
                }
            }
            if (StringUtils.isNotBlank(msg)) {
                return msg;
            }
        }
        return opdesc;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // The three create keys share one action, and the edit button and the name panel both open
        // the existing record.
        switch (key) {
            case "createapppabel":
            case "createapplabel":
            case "createappicon":
                showThirdAppConfig();
                break;
            case "editap":
            case "namepanel":
                showThirdAppConfigEdit();
                break;
            case "deleteap":
                showConfirm();
                break;
            case "connectdetec":
                showConnectDetec();
                break;
            default:break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_refresh".equals(itemKey)) {
            // The refresh toolbar item re-renders the whole view.
            this.getView().updateView();
        }
    }

    /**
     * Opens an empty config form in a new main tab. No page-cache entry is recorded, so repeated
     * clicks open separate tabs.
     */
    private void showThirdAppConfig() {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(getFormId());
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(bsp);
    }

    /**
     * Assumes at least one card row is selected. Only the first selected index is used, and that
     * row's id is returned.
     */
    private long getSelectRowId() {
        CardEntry cardEntry = this.getView().getControl(APP_ENTITY);
        int[] row = cardEntry.getSelectRows();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(APP_ENTITY);
        DynamicObject dynamicObject = entryentity.get(row[0]);
        return dynamicObject.getLong("id");
    }

    /**
     * At most one tab is kept per record. The page cache maps "pkid_<id>" (for id 42, "pkid_42")
     * to a page id. If that view still exists, it is activated. Otherwise the record opens
     * read-only in a new tab, and the new page id is cached.
     */
    private void showThirdAppConfigEdit() {
        long id = getSelectRowId();
        String pageId = this.getPageCache().get(getPageKey(id));
        IFormView view = this.getView().getView(pageId);
        if (view != null) {
            view.activate();
            getView().sendFormAction(view);
        } else {
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(getFormId());
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setPkId(id);
            bsp.setStatus(OperationStatus.VIEW);
            getView().showForm(bsp);
            this.getPageCache().put(getPageKey(id), bsp.getPageId());
        }
    }

    private void showConnectDetec() {
        String formId = getConfigDetecFormId();
        // An empty or blank detection form id makes the detection click do nothing.
        if (StringUtils.isBlank(formId)) { // 没有打开检测窗口，直接退出
            return;
        }
        long pkValue = getSelectRowId();

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The selected app id is passed to the modal as the custom parameter "pkValue". Closing
        // the modal returns through the "connectDetec" callback.
        fsp.setCustomParam("pkValue", pkValue);
        fsp.setCloseCallBack(new CloseCallBack(this, "connectDetec"));

        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("connectDetec".equals(actionId)) {
            Object returnData = evt.getReturnData();
            // If the modal closes without return data, the page is left as it is.
            if (returnData == null) {
                return;
            }
            // 关闭后重新加载当前页面
            getView().updateView();
        }
    }

    private void showConfirm() {
        // The delete confirmation only appears after this permission check. A denial shows the
        // form name with the delete action label and stops there.
        if (!checkPermission("4715e1f1000000ac")) {
            String formName = this.getView().getFormShowParameter().getFormName();
            this.getView().showErrorNotification(String
                    .format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "AbstractThirdAppAuthPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]),
                            formName, ResManager.loadKDString("删除", "AbstractThirdAppAuthPlugin_9", BOS_PORTAL_PLUGIN, new Object[0])));
            return;
        }
        CardEntry cardEntry = this.getView().getControl(APP_ENTITY);
        int[] row = cardEntry.getSelectRows();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(APP_ENTITY);
        DynamicObject dynamicObject = entryentity.get(row[0]);
        String number = dynamicObject.getString("number");
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(THIRDAPP_CONFIRM_DELETE, this);
        // Button captions are keyed by the Yes and Cancel result values. confirmCallBack deletes
        // only on a Yes result.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
        // The confirmation names the app by the number field of the selected row. The row to
        // delete is read again from the selection when the callback runs.
        this.getView().showConfirm(String.format(ResManager.loadKDString("确认删除应用%s吗，删除后用户将无法免登访问应用，删除操作不可撤销，请谨慎操作。", "AbstractThirdAppAuthPlugin_0",
                BOS_PORTAL_PLUGIN, new Object[0]), number),"", MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, btnNameMaps);
    }

    /**
     * Checks the current user against the app id of this view's show parameter and the subclass
     * form id.
     */
    private boolean checkPermission(String permItem) {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String formId = this.getFormId();
        return PermissionServiceHelper.checkPermission(userId, appId, formId, permItem);
    }

    private String getPageKey(long id) {
        return "pkid_" + id;
    }

    /**
     * Package-private helper that deletes every row of the named entry.
     */
    void clearOldNotify(String entryentityName) {
        getModel().deleteEntryData(entryentityName);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String id = e.getName();
        // Queued by propertyChanged when enable or disable permission is missing. It reloads the
        // card entry through the subclass.
        if ("initalEntityData".equals(id)) {
            initalEntityData();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is read. dataEntity is the card row whose switch
        // changed.
        if (ENABLE.equals(propertyName)) {
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            DynamicObject dynamicObject = changeData.getDataEntity();
            long id = dynamicObject.getLong("id");

            // 数据库中状态已与新值一致时不处理
            DynamicObject thirdApp = BusinessDataServiceHelper.loadSingle(id, getFormId());
            if (newValue != null && newValue.toString().equals(String.valueOf(thirdApp.getBoolean(ENABLE)))) {
                return;
            }

            String name = dynamicObject.getString("name");

            String callBackId;
            String msg;
            // A null new value follows the disable branch.
            if (newValue != null && Boolean.parseBoolean(newValue.toString())) {
                if (!checkPermission("4730fc5d000000ac")) {
                    // On denial, no confirmation is shown and nothing is cached. The queued client
                    // callback reloads the entity data.
                    getView().addClientCallBack("initalEntityData");
                    String formName = this.getView().getFormShowParameter().getFormName();
                    this.getView().showErrorNotification(String
                            .format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "AbstractThirdAppAuthPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]),
                                    formName, ResManager.loadKDString("启用", "AbstractThirdAppAuthPlugin_7", BOS_PORTAL_PLUGIN, new Object[0])));
                    return;
                }
                callBackId = THIRDAPP_CONFIRM_ENABLE;
                msg = String.format(ResManager.loadKDString("确认启用应用%s吗，启用后用户可免登访问应用。", "AbstractThirdAppAuthPlugin_1",
                        BOS_PORTAL_PLUGIN, new Object[0]), name);
            } else {
                if (!checkPermission("47160c2b000000ac")) {
                    getView().addClientCallBack("initalEntityData");
                    String formName = this.getView().getFormShowParameter().getFormName();
                    this.getView().showErrorNotification(String
                            .format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "AbstractThirdAppAuthPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]),
                                    formName, ResManager.loadKDString("禁用", "AbstractThirdAppAuthPlugin_8", BOS_PORTAL_PLUGIN, new Object[0])));
                    return;
                }
                callBackId = THIRDAPP_CONFIRM_DISABLE;
                msg = String.format(ResManager.loadKDString("确认禁用应用%s吗，禁用后用户将无法免登访问应用。", "AbstractThirdAppAuthPlugin_2",
                        BOS_PORTAL_PLUGIN, new Object[0]), name);
            }
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(callBackId, this);
            getView().showConfirm(msg, MessageBoxOptions.YesNo, callBackListener);
            // The id is cached after the dialog is requested. It stays in the cache until the next
            // toggle overwrites it.
            this.getPageCache().put(CURRENT_OP_ID, String.valueOf(id));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Delete acts only on Yes, using the currently selected row rather than the cached id.
        if (MessageBoxResult.Yes.equals(result) && THIRDAPP_CONFIRM_DELETE.equals(key)) {
            long id = getSelectRowId();
            // 查询出对应行数据，然后删除数据
            QFilter idFilter = new QFilter("id", "=", id);
            DeleteServiceHelper.delete(getFormId(), new QFilter[] {idFilter});
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractThirdAppAuthPlugin_3",
                    BOS_PORTAL_PLUGIN, new Object[0]));
            this.getView().updateView();
        } else if (THIRDAPP_CONFIRM_DISABLE.equals(key)) {
            if (MessageBoxResult.Yes.equals(result)) {
                String id = this.getPageCache().get(CURRENT_OP_ID);
                if (id != null) {
                    updateThirdApp(Long.parseLong(id), Boolean.FALSE);
                    getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
                            "AbstractThirdAppAuthPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
                }
            } else {
                this.getView().updateView();
            }
        } else if (THIRDAPP_CONFIRM_ENABLE.equals(key)) {
            if (MessageBoxResult.Yes.equals(result)) {
                String id = this.getPageCache().get(CURRENT_OP_ID);
                if (id != null) {
                    updateThirdApp(Long.parseLong(id), Boolean.TRUE);
                    getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
                            "AbstractThirdAppAuthPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
                }
            } else {
                this.getView().updateView();
            }
        }
    }

    /**
     * The record is reloaded, and it is saved only when the stored flag differs from the requested
     * one. For booleans, comparing their string forms gives the same result as comparing the
     * values.
     */
    private void updateThirdApp(long id, boolean enable) {
        DynamicObject thirdapp = BusinessDataServiceHelper.loadSingle(id, getFormId());
        boolean dataenable = thirdapp.getBoolean(ENABLE);
        if (!String.valueOf(dataenable).equals(String.valueOf(enable))) {
            thirdapp.set(ENABLE, enable);
            SaveServiceHelper.save(new DynamicObject[] {thirdapp});
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        Long userId = RequestContext.get().getCurrUserId();
        FormShowParameter fsp = e.getFormShowParameter();
        String appId = fsp.getAppId();
        String formId = getFormId();
        // The permission is checked before the form opens, using the app id from the show
        // parameter being opened. A denial cancels opening and reports the form name with the
        // query action label.
        if (!PermissionServiceHelper.checkPermission(userId, appId, formId, "47150e89000000ac")) {
            e.setCancel(true);
            String formName = fsp.getFormName();
            e.setCancelMessage(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "AbstractThirdAppAuthPlugin_6",
                    BOS_PORTAL_PLUGIN, new Object[0]), formName, ResManager.loadKDString("查询", "AbstractThirdAppAuthPlugin_10",
                    BOS_PORTAL_PLUGIN, new Object[0])));
        }

    }
}
