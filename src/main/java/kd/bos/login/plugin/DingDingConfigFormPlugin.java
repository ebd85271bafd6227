/*
 * Configures one app type (imtype 2) on top of the base third-party config form. On save it
 * encrypts or decrypts the app secret to match the encryption switch. Links are built from the
 * host, the chosen form and the appkey, corpid and agentid fields, which must all be filled before
 * link creation is enabled. Help and app-creation links open URLs read from portal properties.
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

public class DingDingConfigFormPlugin extends AbstractThirdAppConfigPlugin {

	private static final Log logger = LogFactory.getLog(DingDingConfigFormPlugin.class);

	@Override
	protected Long getImType() {
		return 2L;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		// Only the save operation touches the secret; a blank secret is saved as is.
		if (StringUtils.equals("save", formOperate.getOperateKey())) {
			String appsecret = (String) getModel().getValue("appsecret");
			if (StringUtils.isBlank(appsecret)) {
				return;
			}
			Boolean isEncrypt = (Boolean) getModel().getValue("appsecretencrypt");
			// A null switch counts as off and takes the decrypt branch.
			if (Boolean.TRUE.equals(isEncrypt)) {
				// Already-encrypted values are not encrypted again, so repeated saves keep a
				// single layer.
				if (!EncrypterFactory.getEncrypter().isEncrypted(appsecret)) {
					try {
						String encrypted = EncrypterFactory.getEncrypter().encode(appsecret);
						getModel().setValue("appsecret", encrypted);
					} catch (Exception e) {
						// On failure the save goes on with the unchanged value; the error is only
						// logged.
						logger.error("appsecret encrypt failed", e);
					}
				}
			}else {
				if (EncrypterFactory.getEncrypter().isEncrypted(appsecret)) {
					try {
						String decrypted = EncrypterFactory.getEncrypter().decode(appsecret);
						getModel().setValue("appsecret", decrypted);
					} catch (Exception e) {
						logger.error("appsecret decrypt failed", e);
					}
				}
			}

		}
	}

	@Override
	protected String getConfigDetecFormId() {
		return "bos_dingdingconfig_detec";
	}

	@Override
	protected String createUrl(String key) {
		String urlParamsFormat;
		if("webform".equals(key)){
			// The two formats differ in page and form parameter name ("formId" vs "form"), so each
			// key needs its own format.
			urlParamsFormat = "%s/index.html?formId=%s&accountId=%s&corpid=%s&apptype=dd&appkey=%s&agentid=%s";
		}else if("mobileform".equals(key)){
			urlParamsFormat = "%s/mobile.html?form=%s&accountId=%s&corpid=%s&apptype=dd&appkey=%s&agentid=%s";
		}else {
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
		String formId = form.getString("number");
		if("mobileform".equals(key)){
			// The mobile link uses the key of the bill's first mobile form when one exists,
			// otherwise the bill number itself.
			formId = this.getMobileForm(formId);
		}
		String accountId = RequestContext.get().getAccountId();
		String appkey = (String) getModel().getValue("appkey");
		String corpid = (String) getModel().getValue("corpid");
		String agentid = (String) getModel().getValue("agentid");
		String url = String.format(urlParamsFormat, domainUrl, formId, accountId, corpid, appkey, agentid);
		return url;
	}

	@Override
	protected boolean createUrlEnable() {
		String currenthost = (String) this.getModel().getValue("host");
		Object webform = this.getModel().getValue("webform");
		Object mobileform = this.getModel().getValue("mobileform");
		String appkey = (String) getModel().getValue("appkey");
		String corpid = (String) getModel().getValue("corpid");
		String agentid = (String) getModel().getValue("agentid");
		// All three credential fields and the host are required, but one of the two forms is
		// enough.
		boolean flag = StringUtils.isNotBlank(appkey) && StringUtils.isNotBlank(corpid) && StringUtils.isNotBlank(agentid) && StringUtils.isNotBlank(currenthost) && (webform != null || mobileform != null);
		return flag;
	}

	/**
	 * 1、点击“查看配置方法”超链接，打开帮助中心的配置教程 2、
	 * 点击“点击创建应用”，进入开发者后台创建应用
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case "operationurl" : {
				// The property value is a format string whose placeholder receives "zh-CN" or
				// "en-US" from getLangValue.
				final String url = PortalPropertiesUtils.get("kingdee_knowledge_1");
				this.getView().openUrl(String.format(url, this.getLangValue()));
				break;
			}
			case "btncreateapp" : {
				this.getView().openUrl(PortalPropertiesUtils.get("login_dingtalk_url"));
				break;
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Credential fields are added to the base host and form triggers, keeping
		// createUrlEnable's inputs and the enabled state in step.
		if ("appkey".equals(propertyName) || "corpid".equals(propertyName) || "agentid".equals(propertyName)) {
			this.setCreateUrlEnableAndFcColor();
		}
	}

}
