/*
 * Opens a modal trust-whitelist editor when the bos_svc_trust_whitelist control is clicked and
 * writes the edited value back when that editor closes. The current field value travels to the
 * child form as the custom param "whitelist", and the field key doubles as the close-callback
 * action id that closedCallBack matches on.
 */
package kd.bos.portal.plugin.param;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AuthSecurityParamPlugin  extends AbstractFormPlugin {

    private static final String BOS_SVC_TRUST_WHITELIST = "bos_svc_trust_whitelist";
    private static final String BOS_TRUST_WHITELIST = "bos_trust_whitelist";


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] { BOS_SVC_TRUST_WHITELIST });
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (BOS_SVC_TRUST_WHITELIST.equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(BOS_TRUST_WHITELIST);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id lets closedCallBack pick out this editor's close and ignore callbacks
            // from other child forms.
            CloseCallBack callBack = new CloseCallBack(this, BOS_SVC_TRUST_WHITELIST);
            formShowParameter.setCloseCallBack(callBack);
            // The raw model value is passed as is, so the child receives null when the field is
            // empty.
            formShowParameter.setCustomParam("whitelist", getModel().getValue(BOS_SVC_TRUST_WHITELIST));
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (BOS_SVC_TRUST_WHITELIST.equals(e.getActionId())) {
            // A null return leaves the current whitelist value unchanged.
            if (e.getReturnData() != null) {
                getModel().setValue(BOS_SVC_TRUST_WHITELIST, e.getReturnData());
            }
        }
    }

}
