/*
 * Edits a privacy statement record whose HTML body is worked on in a rich text editor but stored
 * in the CONTENT field. When data is bound, the stored content is copied into the editor, and
 * field visibility is set from the use scope and two public system parameters. Before the save,
 * submit, save-and-new or close toolbar items run, the editor text is checked and copied back to
 * the model. A successful "importbytpl" operation opens a modal template list, and the content of
 * the single chosen template replaces the editor text; save-and-new clears the editor.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.message.util.DelTagsUtil;
import kd.bos.portal.service.enums.UseScope;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PrivacyStatementPlugin extends AbstractFormPlugin {
    public static final String FORM = "form";
    private static final String KEY_MAINBAR = "tbmain";
    private static final String BTN_SAVE = "bar_save";
    private static final String BTN_SUBMIT = "bar_submit";
    private static final String BTN_SAVEANDNEW = "bar_saveandnew";
    private static final String BTN_CLOSE = "bar_close";
    private static final String CONTENT = "content_tag";
    private static final String PRIVACY_STATEMENT_TPL = "privacystatementtpl";
    private static final String HTMLEDIT = "htmledit";
    private static final String USESCOPE = "usescope";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{KEY_MAINBAR});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object obj = this.getModel().getValue(CONTENT);
        // The editor is only filled when the stored content is not blank; otherwise it keeps its
        // current text.
        if (StringUtils.isNotBlank(obj)) {
            RichTextEditor richTextEditor = this.getView().getControl(HTMLEDIT);
            richTextEditor.setText(obj.toString());
        }

        showViewByUseScope();
        this.setControlVisible();
    }

    /**
     * 根据参数设置控件是否显示
     */
    private void setControlVisible(){
        //国家
        Boolean countryValue = (Boolean) SystemParamServiceHelper.loadPublicParameterFromCache("privacy_country_switch");
        // A missing parameter is treated like false, so the country field is hidden unless the
        // switch is explicitly on.
        if (countryValue == null || !countryValue) { //空 or 等于false隐藏
            this.getView().setVisible(false, new String[]{"country"});
        }
        //组织
        Boolean orgValue = (Boolean) SystemParamServiceHelper.loadPublicParameterFromCache("privacy_org_switch");
        if (orgValue == null || !orgValue) { //空 or 等于false隐藏
            this.getView().setVisible(false, new String[]{"org"});
        }
    }

    /**
     * The copy runs before the toolbar operation itself, so save, submit, save-and-new and close
     * see the editor text in the model; the editor is not bound to CONTENT on its own.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case BTN_CLOSE:
            case BTN_SUBMIT:
            case BTN_SAVE:
            case BTN_SAVEANDNEW:
                this.copyRichtextedit2Content();
                break;
            default:
                break;
        }
    }

    /**
     * 控制台实现通过隐私模板导入
     */
    private void importByTpl() {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(PRIVACY_STATEMENT_TPL, false);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCloseCallBack(new CloseCallBack(this, PRIVACY_STATEMENT_TPL));
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (PRIVACY_STATEMENT_TPL.equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
            // Only a single selected row is used; cancelling or picking several rows leaves the
            // editor untouched.
            if (selectedRows == null || selectedRows.size() != 1) {
                return;
            }
            Object pkId = selectedRows.getPrimaryKeyValues()[0];
            DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(pkId, PRIVACY_STATEMENT_TPL);
            String content = dyObj.getString(CONTENT);
            RichTextEditor richTextEditor = this.getView().getControl(HTMLEDIT);
            // Only the editor changes here; the model's content is updated at the next save-type
            // click through copyRichtextedit2Content.
            richTextEditor.setText(content);
        }
    }

    private void copyRichtextedit2Content() {
        RichTextEditor richTextEditor = this.getView().getControl(HTMLEDIT);
        String content = richTextEditor.getText();
        // Content that fails the check is not copied, so the model keeps its previous value and an
        // error notification is shown.
        if (!DelTagsUtil.validHtmlContent(content)) {
            this.getView().showErrorNotification(ResManager.loadKDString("非法攻击。",
                    "PrivacyStatementOperationPlugin_6", "bos-portal-plugin", new Object[0]));
            return;
        }
        this.getModel().setValue(CONTENT, content);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String opKey = evt.getOperateKey();
        OperationResult opResult = evt.getOperationResult();
        //操作不成功,不调整视图
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }
        if ("importbytpl".equals(opKey)) {
            this.importByTpl();
        }
        if (evt.getSource() instanceof SaveAndNew) {
            // Save-and-new resets the model, but the unbound editor would keep the old text, so it
            // is cleared by hand.
            clearRichtextedit();
        }
    }

    private void clearRichtextedit() {
        RichTextEditor richTextEditor = this.getView().getControl(HTMLEDIT);
        richTextEditor.setText("");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(USESCOPE, fieldKey)) {
            showViewByUseScope();
        }

    }

    /**
     * 根据适用范围,显示页面
     */
    private void showViewByUseScope() {
        FieldEdit fieldEdit = (FieldEdit) this.getControl(FORM);
        // Scope ALL clears the form field, hides it and drops the mandatory flag; any other scope
        // shows it and makes it mandatory. updateView then pushes the change to the client.
        if (UseScope.ALL.getType().equals(this.getModel().getValue(USESCOPE))) {
            this.getModel().setValue(FORM, null);
            this.getView().setVisible(false, FORM);
            fieldEdit.setMustInput(false);
            this.getView().updateView(FORM);
        } else {
            this.getView().setVisible(true, FORM);
            fieldEdit.setMustInput(true);
            this.getView().updateView(FORM);
        }
    }
}
