/*
 * Backs the picture upload dialog: clicking btnok returns the uploaded picture value to the
 * opening form and closes, or shows an error and stays open when no picture is set.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SignatureUploadPicturePlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String PICTURE = "picture";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(BTN_OK.equals(key)){
            String picture = (String) this.getModel().getValue(PICTURE);
            if(StringUtils.isBlank(picture)){
                this.getView().showErrorNotification(ResManager.loadKDString("请先上传图片","SignatureUploadPicturePlugin_0","bos-portal-plugin"));
                return;
            }
            // The picture string is returned as-is, and SignaturePlugin's close callback reads it
            // as the signature value.
            this.getView().returnDataToParent(picture);
            this.getView().close();
        }
    }
}
