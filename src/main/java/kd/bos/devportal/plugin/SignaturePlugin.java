/*
 * Sets the handwrittensign field from an uploaded picture. The upload toolbar item opens the
 * bos_signature_picture form as a modal dialog. When that dialog closes under the uploadCallback
 * action, its returned string is written into the field. A null or blank return leaves the field
 * as it was.
 */
package kd.bos.devportal.plugin;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

public class SignaturePlugin extends AbstractBasePlugIn {

    private static final String UPLOAD = "upload";
    private static final String FORM_ID = "bos_signature_picture";
    private static final String UPLOAD_CALLBACK = "uploadCallback";
    private static final String SIGNATURE_FIELD = "handwrittensign";

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if(UPLOAD.equals(itemKey)){
            this.showUpload();
        }
    }

    private void showUpload() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, UPLOAD_CALLBACK));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // The child dialog is expected to return the picture value as a String; null or blank
        // fails the check below and is ignored.
        String url = (String) event.getReturnData();
        if(UPLOAD_CALLBACK.equals(actionId) && StringUtils.isNotBlank(url)){
            this.getModel().setValue(SIGNATURE_FIELD, url);
        }
    }
}
