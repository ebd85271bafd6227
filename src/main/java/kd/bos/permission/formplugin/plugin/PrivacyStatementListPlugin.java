/*
 * List plugin for privacy statements. After the privacy_setting operation succeeds, it opens the
 * signing-rule settings form (bos_privacy_sign_setting) as a modal dialog.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class PrivacyStatementListPlugin extends AbstractListPlugin {
    private static final String PRIVACY_SETTING = "privacy_setting";

    public PrivacyStatementListPlugin() {
    }

    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        OperationResult opResult = evt.getOperationResult();
        // A null result is treated as success; only a result that reports failure stops the
        // settings form from opening.
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }

        if ("privacy_setting".equals(opKey)) {
            this.showSettingForm();
        }

    }

    private void showSettingForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_privacy_sign_setting");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback id matches the operation key, so a close handler can tell this dialog
        // apart from others.
        fsp.setCloseCallBack(new CloseCallBack(this, "privacy_setting"));
        this.getView().showForm(fsp);
    }
}
