/*
 * Form handler for WeChat official account settings that stores the secret in the form the
 * appsecretencrypt checkbox asks for. Before a save, a non-blank secret is encrypted when the box
 * is ticked and the value is not yet encrypted. It is decoded when the box is clear and the value
 * is encrypted. Toggling the checkbox only shows a warning, because the conversion happens at save
 * time.
 */
package kd.bos.login.plugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 微信服配置插件
 * </p>
 */
public class WxgzhConfigFormPlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(WxgzhConfigFormPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            String secret = (String) getModel().getValue("secret");
            if(StringUtils.isBlank(secret)){
                return;
            }
            Boolean isEncrypt = (Boolean)getModel().getValue("appsecretencrypt");
            // A null checkbox value counts as unticked, so an encrypted secret is decoded on save
            // in that case.
            if(Boolean.TRUE.equals(isEncrypt)){
                // 加密
                if(EncrypterFactory.getEncrypter().isEncrypted(secret)){
                    return;
                }
                try {
                    String encrypted = EncrypterFactory.getEncrypter().encode(secret);
                    getModel().setValue("secret",encrypted);
                } catch (Exception e) {
                    // A failed conversion is only logged, and the save goes on with the secret
                    // unchanged.
                    logger.error("secret encrypt failed",e);
                }
            } else {
                // 解密
                if(!EncrypterFactory.getEncrypter().isEncrypted(secret)){
                    return;
                }
                try {
                    String decrypted = EncrypterFactory.getEncrypter().decode(secret);
                    getModel().setValue("secret",decrypted);
                } catch (Exception e) {
                    logger.error("secret decrypt failed",e);
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // The message warns that extensions reading the secret straight from the database may stop
        // working. It also warns that login-free access may briefly fail, and advises switching at
        // quiet times.
        if("appsecretencrypt".equals(propertyName)){
            String message = ResManager.loadKDString("切换可能产生以下影响：通过直接查询数据库获取应用秘钥的二开插件可能无法正常工作；"
                    + " 当前应用的免登功能可能短暂失效。 建议在业务低峰期操作，如遇异常可随时切换恢复。", "WxgzhConfigFormPlugin_0", "bos-portal-plugin");
            this.getView().showMessage(message);
        }
    }
}
