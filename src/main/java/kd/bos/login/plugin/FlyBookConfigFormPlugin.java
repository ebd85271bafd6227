/*
 * Holds the Feishu settings form's behaviour on top of the shared third-party app config plugin.
 * On save, it encrypts or decrypts app_secret to match the appsecretencrypt checkbox. It builds
 * the web and mobile entry URLs from host, the chosen form and appid, and wraps each URL in the
 * feishu_authen_url template. It opens help and app-creation pages from configured properties and
 * keeps the URL-creation controls in step with appid.
 */
package kd.bos.login.plugin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

public class FlyBookConfigFormPlugin extends AbstractThirdAppConfigPlugin {

    private static final Log logger = LogFactory.getLog(FlyBookConfigFormPlugin.class);

    @Override
    protected Long getImType() {
        return 6L;
    }

    @Override
    protected String getConfigDetecFormId() {
        return "";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // On save, the stored secret is brought into line with the checkbox: it is encoded if the
        // box is ticked and the value is not yet encrypted, and decoded if the box is clear and
        // the value is encrypted. A blank secret is left alone.
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            String appSecret = (String) this.getModel().getValue("app_secret");
            if (StringUtils.isBlank(appSecret)) {
                return;
            }
            Boolean isEncrypt = (Boolean) this.getModel().getValue("appsecretencrypt");
            if (Boolean.TRUE.equals(isEncrypt)) {
                if (!EncrypterFactory.getEncrypter().isEncrypted(appSecret)) {
                    try {
                        String encrypted = EncrypterFactory.getEncrypter().encode(appSecret);
                        this.getModel().setValue("app_secret", encrypted);
                    } catch (Exception e) {
                        // If encryption fails, the error is logged and the plain secret stays in
                        // the model, so the save goes ahead unencrypted.
                        logger.error("app_secret encrypt failed", e);
                    }
                }
            } else {
                if (EncrypterFactory.getEncrypter().isEncrypted(appSecret)) {
                    try {
                        String decrypted = EncrypterFactory.getEncrypter().decode(appSecret);
                        this.getModel().setValue("app_secret", decrypted);
                    } catch (Exception e) {
                        logger.error("app_secret decrypt failed", e);
                    }
                }
            }
        }
    }

    @Override
    protected String createUrl(String key) {
        String urlParamsFormat;
        if ("webform".equals(key)) {
            urlParamsFormat = "%s/index.html?formId=%s&accountId=%s&apptype=feishu&flyBookAppId=%s";
        } else if ("mobileform".equals(key)) {
            urlParamsFormat = "%s/mobile.html?form=%s&accountId=%s&apptype=feishu&flyBookAppId=%s";
        } else {
            // Keys other than webform and mobileform yield "", as does an empty form field below.
            return "";
        }
        String domainUrl = (String) this.getModel().getValue("host");
        if (StringUtils.isNotBlank(domainUrl)) {
            domainUrl = RevProxyUtil.removeSlash(domainUrl);
        }
        DynamicObject form = (DynamicObject) this.getModel().getValue(key);
        if (form == null) {
            return "";
        }
        String accountId = RequestContext.get().getAccountId();
        String formId = form.getString("number");
        if ("mobileform".equals(key)) {
            // For the mobile URL, the form number is first mapped through the inherited
            // getMobileForm.
            formId = getMobileForm(formId);
        }
        String appid = (String) this.getModel().getValue("appid");
        // Example: key "webform", form number "abc", account "123", appid "cli" gives
        // "<host>/index.html?formId=abc&accountId=123&apptype=feishu&flyBookAppId=cli".
        String url = String.format(urlParamsFormat, domainUrl, formId, accountId, appid);
        try {
            String encodeUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.name());
            // The whole entry URL is percent-encoded before it fills the first %s of the property
            // template; appid fills the second.
            String wxUrl = String.format(PortalPropertiesUtils.get("feishu_authen_url"), encodeUrl, appid);
            return wxUrl;
        } catch (Exception e) {
            logger.info("encode url error", e);
            return "";
        }
    }

    @Override
    protected boolean createUrlEnable() {
        String currenthost = (String) this.getModel().getValue("host");
        Object webform = this.getModel().getValue("webform");
        Object mobileform = this.getModel().getValue("mobileform");
        String appid = (String) this.getModel().getValue("appid");
        // URL creation is offered only when appid and host are filled and at least one of the web
        // or mobile forms is chosen.
        boolean flag = StringUtils.isNotBlank(appid) && StringUtils.isNotBlank(currenthost)
                    && (webform != null || mobileform != null);
        return flag;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "operationurl":
                String url = PortalPropertiesUtils.get("kingdee_knowledge_2");
                // The configured help URL is formatted with the inherited getLangValue, so it must
                // contain one %s.
                this.getView().openUrl(String.format(url, this.getLangValue()));
                break;
            case "btncreateapp":
                this.getView().openUrl(PortalPropertiesUtils.get("open_feishu_url"));
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("pluginconfig".equals(propertyName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // The plugin name field is shown only while pluginconfig is "2".
            this.getView().setVisible("2".equals(newValue), "pluginname");
        } else if ("appid".equals(propertyName)) {
            // The URL-creation state depends on appid, so changing appid reapplies it through the
            // inherited helper.
            setCreateUrlEnableAndFcColor();
        }
    }
}
