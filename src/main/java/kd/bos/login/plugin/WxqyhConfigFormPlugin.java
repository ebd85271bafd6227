/*
 * Form handler for a WeCom app configuration. It builds OAuth entry URLs, keeps corpsecret
 * encrypted or plain to match the appsecretencrypt checkbox on save, and fetches the trusted IP.
 * For the IP, it deliberately calls the user lookup with a made-up code and reads the caller
 * address out of the error message. createUrl and createUrlEnable are hooks for the base
 * AbstractThirdAppConfigPlugin. Changing corpid or agentid recomputes whether URLs can be created.
 * The IP is written to trustedip and iptime, and the IP panel is shown only while a trusted IP
 * exists.
 */
package kd.bos.login.plugin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.tencent.WxqyhUtils;
import kd.bos.portal.util.PortalPropertiesUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 企业微信应用配置插件
 * </p>
 */
public class WxqyhConfigFormPlugin extends AbstractThirdAppConfigPlugin {

    private final static Log logger = LogFactory.getLog(WxqyhConfigFormPlugin.class);

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String CURRENTHOST = "host";


    @Override
    protected Long getImType() {
        // Fixed type value that this subclass reports to the base config plugin.
        return 3L;
    }


    @Override
    protected String getConfigDetecFormId() {
        return "third_qywxconfig_detec";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            String corpsecret = (String) this.getModel().getValue("corpsecret");
            if(StringUtils.isBlank(corpsecret)){
                return;
            }
            Boolean isEncrypt = (Boolean)getModel().getValue("appsecretencrypt");
            // Same save-time rule as the other config forms: encrypt only if ticked and not yet
            // encrypted, decode only if clear and encrypted. A conversion failure is logged and
            // leaves corpsecret unchanged.
            if(Boolean.TRUE.equals(isEncrypt)){
                // 加密
                if(EncrypterFactory.getEncrypter().isEncrypted(corpsecret)){
                    return;
                }
                try {
                    String encrypted = EncrypterFactory.getEncrypter().encode(corpsecret);
                    getModel().setValue("corpsecret",encrypted);
                } catch (Exception e) {
                    logger.error("corpsecret encrypt failed",e);
                }
            } else {
                // 解密
                if(!EncrypterFactory.getEncrypter().isEncrypted(corpsecret)){
                    return;
                }
                try {
                    String decrypted = EncrypterFactory.getEncrypter().decode(corpsecret);
                    getModel().setValue("corpsecret",decrypted);
                } catch (Exception e) {
                    logger.error("corpsecret decrypt failed",e);
                }
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //如果信任Ip不为空，则显示
        String trustedip = (String) getModel().getValue("trustedip");
        // The IP time panel and copy icon are shown only when a trusted IP is already stored, so a
        // fresh record hides them.
        this.getView().setVisible(StringUtils.isNotBlank(trustedip), "iptimepanel","copyipicon");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("operationurl".equals(key)) {
            String url = PortalPropertiesUtils.get("kingdee_knowledge_4");
            this.getView().openUrl(String.format(url, getLangValue()));
        } else if ("btncreateapp".equals(key)) {
            this.getView().openUrl(PortalPropertiesUtils.get("work_weixin_url"));
        } else if ("getiplabel".equals(key)) {
            // Fetching the IP only updates the form model; nothing is persisted until the user
            // saves.
            this.getTrustedIp();
        }
    }

    @Override
    protected String createUrl(String key) {
        String urlParamsFormat;
        if ("webform".equals(key)) {
            urlParamsFormat = "%s/index.html?formId=%s&accountId=%s&apptype=wxqyh&corpid=%s&agentid=%s";
        } else if ("mobileform".equals(key)) {
            urlParamsFormat = "%s/mobile.html?form=%s&accountId=%s&apptype=wxqyh&corpid=%s&agentid=%s";
        } else {
            return "";
        }
        String domainUrl = (String) this.getModel().getValue(CURRENTHOST);
        if (StringUtils.isNotBlank(domainUrl)) {
            domainUrl = RevProxyUtil.removeSlash(domainUrl);
        }

        // Without a form chosen for this key there is nothing to redirect to, so the result is
        // empty.
        DynamicObject form = (DynamicObject) this.getModel().getValue(key);
        if (form == null) {
            return "";
        }
        String formId = form.getString("number");
        if ("mobileform".equals(key)) {//app应用页面
            formId = getMobileForm(formId);
        }
        String accountId = RequestContext.get().getAccountId();
        String corpid = (String) getModel().getValue("corpid");
        String agentid = (String) getModel().getValue("agentid");
        String url = String.format(urlParamsFormat, domainUrl, formId, accountId, corpid, agentid);
        String encodeUrl;
        try {
            // The inner URL is UTF-8 encoded so that its query survives as one parameter. The
            // open_weixin_authorize_url property is then formatted with corpid, the encoded URL
            // and agentid, in that order.
            encodeUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.name());
            String wxqyhAuthUrl = String.format(PortalPropertiesUtils.get("open_weixin_authorize_url")
                    , corpid, encodeUrl, agentid);
            return wxqyhAuthUrl;
        } catch (Exception e) {
            // Any failure is logged at info level and yields an empty URL, not an exception.
            logger.info("encode url error", e);
            return "";
        }
    }

    @Override
    protected boolean createUrlEnable() {
        String currenthost = (String) this.getModel().getValue(CURRENTHOST);
        Object webform = this.getModel().getValue("webform");
        Object mobileform = this.getModel().getValue("mobileform");

        String corpid = (String) getModel().getValue("corpid");
        String agentid = (String) getModel().getValue("agentid");
        // Both corpid and agentid must be filled, along with the host and at least one form.
        boolean flag = StringUtils.isNotBlank(corpid) && StringUtils.isNotBlank(agentid)
                && StringUtils.isNotBlank(currenthost) && (webform != null || mobileform != null);
        return flag;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("corpid".equals(propertyName) || "agentid".equals(propertyName)) {
            setCreateUrlEnableAndFcColor();
        }
    }

    private void getTrustedIp() {
        String corpid = (String) this.getModel().getValue("corpid");
        String corpsecret = (String) this.getModel().getValue("corpsecret");
        // Both the corpid and the secret are needed to get an access token, so either one blank
        // stops here with a tip.
        if (StringUtils.isBlank(corpid) || StringUtils.isBlank(corpsecret)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先配置【企业ID】与【应用密钥】。", "WxqyhConfigFormPlugin_2", BOS_PORTAL_PLUGIN));
            return;
        }
        // 密钥已加密时先解密
        if (EncrypterFactory.getEncrypter().isEncrypted(corpsecret)) {
            corpsecret = EncrypterFactory.getEncrypter().decode(corpsecret);
        }
        try {
            // The account of the current request is passed to every WxqyhUtils call below.
            Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
            // 调用企业微信接口，从返回的错误信息中取出ip
            // 获取access_token
            String accessToken = WxqyhUtils.getAccess_token(corpid, corpsecret, account);
            // The corpid is Base64 encoded only to produce a code string. Example: corpid "abc"
            // encodes to "YWJj", which is under 10 characters and is used whole, while longer
            // encodings are cut to their first 10 characters.
            String encode = Base64.getEncoder().encodeToString(corpid.getBytes(StandardCharsets.UTF_8));

            String code = encode.length() > 10 ? encode.substring(0, 10) : encode;
            Map<String, Object> map = WxqyhUtils.getUserByCodeWithException(accessToken, code, account);
            // Only the two listed error codes are taken as carrying the caller IP. Any other
            // result, including success, leaves the model untouched and shows nothing.
            if (map.get("errcode") != null && ("60020".equals(String.valueOf(map.get("errcode"))) || "40029".equals(String.valueOf(map.get("errcode"))))) {
                String errmsg = (String) map.get("errmsg");
                if (errmsg.contains("ip:")) {
                    String subopdesc = errmsg.substring(errmsg.indexOf("ip:") + 3);
                    String ip = subopdesc.substring(0, subopdesc.indexOf(","));
                    if(StringUtils.isNotBlank(ip)){
                        // The fetch time is stored next to the IP, and the panel is made visible
                        // the same way afterBindData does for stored values.
                        this.getModel().setValue("trustedip", ip.trim());
                        this.getModel().setValue("iptime", new Date());
                        this.getView().setVisible(true, "iptimepanel","copyipicon");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here, whether from the token call, the lookup or the message parsing,
            // ends in this same generic failure tip; the exception is not logged.
            this.getView().showTipNotification(ResManager.loadKDString("获取ip失败。", "WxqyhConfigFormPlugin_1", BOS_PORTAL_PLUGIN));
        }

    }
}
