/*
 * Form handler for a WeLink app configuration that builds web and mobile entry URLs and controls
 * how the app secret is stored. On save, app_secret is encrypted or decoded to match the
 * appsecretencrypt checkbox before the record is written. createUrl and createUrlEnable are hooks
 * called by the base AbstractThirdAppConfigPlugin. URL creation depends on appid, host and at
 * least one chosen form, and an appid change asks the base class to recompute the state. The help
 * and app-creation buttons open URLs read from portal properties.
 */
package kd.bos.login.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.PortalPropertiesUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 华为Welink应用配置
 */
public class WeLinkConfigFormPlugin extends AbstractThirdAppConfigPlugin {

    private static final Log logger = LogFactory.getLog(WeLinkConfigFormPlugin.class);

    @Override
    protected Long getImType() {
        // Fixed type value that this subclass reports to the base config plugin.
        return 4L;
    }


    @Override
    protected String getConfigDetecFormId() {
        // Returns an empty form id instead of a detection form.
        return "";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the save operation touches the secret, and a blank secret is left as it is.
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            String appSecret = (String) getModel().getValue("app_secret");
            if(StringUtils.isBlank(appSecret)){
                return;
            }
            Boolean isEncrypt = (Boolean)getModel().getValue("appsecretencrypt");
            // Both branches can run repeatedly without harm: an already encrypted secret is not
            // encrypted twice, and a plain one is not decoded. If encode or decode throws, the
            // error is only logged and the save continues with the unchanged value.
            if(Boolean.TRUE.equals(isEncrypt)){
                // 加密
                if(EncrypterFactory.getEncrypter().isEncrypted(appSecret)){
                    return;
                }
                try {
                    String encrypted = EncrypterFactory.getEncrypter().encode(appSecret);
                    getModel().setValue("app_secret",encrypted);
                } catch (Exception e) {
                    logger.error("app_secret encrypt failed",e);
                }
            } else {
                // 解密
                if(!EncrypterFactory.getEncrypter().isEncrypted(appSecret)){
                    return;
                }
                try {
                    String decrypted = EncrypterFactory.getEncrypter().decode(appSecret);
                    getModel().setValue("app_secret",decrypted);
                } catch (Exception e) {
                    logger.error("app_secret decrypt failed",e);
                }
            }
        }
    }

    @Override
    protected String createUrl(String key) {
        String urlParamsFormat;
        // Only the webform and mobileform keys produce a URL; any other key yields an empty
        // string.
        if ("webform".equals(key)) {
            urlParamsFormat = "%s/index.html?formId=%s&accountId=%s&apptype=wl&appid=%s";
        } else if ("mobileform".equals(key)) {
            urlParamsFormat = "%s/mobile.html?form=%s&accountId=%s&apptype=wl&appid=%s";
        } else {
            return "";
        }

        String domainUrl = (String) this.getModel().getValue("host");
        if (StringUtils.isNotBlank(domainUrl)) {
            domainUrl = RevProxyUtil.removeSlash(domainUrl);
        }

        // With no form picked for this key there is nothing to link to, so the result is empty.
        DynamicObject form = (DynamicObject) this.getModel().getValue(key);
        if (form == null) {
            return "";
        }
        String formId = form.getString("number");
        // For the mobile key, the form number is first mapped through the base class's
        // getMobileForm.
        if ("mobileform".equals(key)) {//app应用页面
            formId = getMobileForm(formId);
        }

        String accountId = RequestContext.get().getAccountId();
        String appid = (String) getModel().getValue("appid");
        String url = String.format(urlParamsFormat, domainUrl, formId, accountId, appid);
         return url;
    }

    @Override
    protected boolean createUrlEnable() {
        String currenthost = (String) this.getModel().getValue("host");
        Object webform = this.getModel().getValue("webform");
        Object mobileform = this.getModel().getValue("mobileform");

        String appid = (String) getModel().getValue("appid");

        // URL creation is enabled only when appid and host are both non-blank and at least one of
        // webform or mobileform is set.
        boolean flag = StringUtils.isNotBlank(appid) && StringUtils.isNotBlank(currenthost) && (webform != null || mobileform != null);
        return flag;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("operationurl".equals(key)) {
            String url = PortalPropertiesUtils.get("kingdee_knowledge_3");
            // The knowledge property is a format string whose placeholder is filled with
            // getLangValue().
            this.getView().openUrl(String.format(url, getLangValue()));
        } else if ("btncreateapp".equals(key)) {
            this.getView().openUrl(PortalPropertiesUtils.get("open_welink_guide"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // In this class, only an appid change triggers the recompute of the create-URL state.
        if ("appid".equals(propertyName)) {
            setCreateUrlEnableAndFcColor();
        }
    }
}
