/*
 * Runs a step-by-step connection check for a stored WeChat Work (企业微信) configuration record, one
 * step per client callback. Clicking start or redetect opens the detection tab and queues the
 * first callback. Each clientCallBack reloads the record whose key sits in the page cache, then
 * runs the step named by the callback. A step that passes shows its success label and queues the
 * next step, in this order: network, parameters, plugin, access token, trusted IP. The last step
 * stores connstatus "1". An exception from any step stores connstatus "2" and ends the chain.
 */
package kd.bos.login.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.thirdauth.app.tencent.WxqyhUtils;
import kd.bos.portal.util.PortalPropertiesUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.DisCardUtil;

import org.apache.commons.lang3.StringUtils;

public class WxqyhDetecFormPlugin extends AbstractFormPlugin{

	private static final String AGENTID = "agentid";
	private static final String CORPID = "corpid";
	private static final String CORPSECRET = "corpsecret";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "start_detec", "cancel_detec", "redetec" });
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// The key passed by the opening form is kept in the page cache so that later requests can
		// read it; if it is absent, clientCallBack returns at once and no step ever runs.
		FormShowParameter fsp = getView().getFormShowParameter();
		Object pkValue = fsp.getCustomParam("pkValue");
		if(pkValue != null) {
			getPageCache().put("selectedPk", pkValue.toString());
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		String pkValue = getPageCache().get("selectedPk");
		if ("start_detec".equals(key)) {
			startDetecConfig(pkValue);
		} else if ("redetec".equals(key)) {
			reStartDetecConfig(pkValue);
		}
	}

	/**
	 * Only switches the tab and queues the first step; the pkValue argument is not read here,
	 * because clientCallBack fetches the key from the page cache itself.
	 */
	private void startDetecConfig(String pkValue) {
		Tab tab = this.getView().getControl("tabap");
		tab.activeTab("tabpageap_detec");
		getView().addClientCallBack("detecNetworkservice");
	}
	
	/**
	 * Refreshes the view and then starts the same callback chain from its first step.
	 */
	private void reStartDetecConfig(String pkValue) {
		this.getView().updateView();
		startDetecConfig(pkValue);
	}

	/**
	 * Final step: gets a token and then looks up a user with a fixed code string. Only a
	 * KDException with error code 60020 counts as a failure, which shows the failure labels and
	 * rethrows. Any other error is swallowed, so the step passes and returns true.
	 */
	private boolean detecTrustIP(String corpId, String corpSecret, Account currentCenter) {
		String accessToken = "";
		try {
			accessToken = WxqyhUtils.getAccessTokenWithException(corpId, corpSecret, currentCenter);
			WxqyhUtils.getUserIdWithException(WxqyhUtils.getUserByCodeWithException(accessToken, "jdfjsdfdsgfjhhjh", currentCenter));
		} catch(KDException e) {
			ErrorCode errorCode = e.getErrorCode();
			if("60020".equals(errorCode.getCode())) {
				getView().setVisible(true, "ip_labelflexpanelap3", "ip_labelap3");
				getView().setVisible(false, "ip_labelap2");
				throw e;
			}
		}catch(Exception ex) {
			DisCardUtil.discard();
		}
		getView().setVisible(false, "ip_labelap2");
		getView().setVisible(true, "ip_labelap");
		return true;
	}
	
	/**
	 * Exceptions are swallowed here, so an empty token is the only failure signal; a blank token
	 * shows the failure labels and throws, which stops the chain in clientCallBack.
	 */
	private boolean detecGetAccessToken(String corpId, String corpSecret, Account currentCenter) {
		String accessToken = "";
		try {
			accessToken = WxqyhUtils.getAccessTokenWithException(corpId, corpSecret, currentCenter);
		} catch (Exception e) {
			DisCardUtil.discard();
		}
		getView().setVisible(false, "gettoken_labelap2");
		if(StringUtils.isBlank(accessToken)) {
			getView().setVisible(true, "gettoken_lflexpanelap3", "gettoken_labelap3");
			throw new KDException(new ErrorCode("getAccessToken_error", "getAccessToken is error"));
		}
		getView().setVisible(true, "gettoken_labelap1");
		getView().addClientCallBack("detecTrustIP");
		return true;
	}
	
	private boolean detecPluginConfig(DynamicObject data) {
		getView().setVisible(false, "plugin_labelap2");
		getView().setVisible(true, "plugin_labelap1");
		getView().addClientCallBack("detecGetAccessToken");
		return true;
	}

	/**
	 * Passes only when enable is the exact string "true" and agentid, corpid and corpsecret are
	 * all non-blank. corpsecret is read raw from the record, so an encrypted value still counts as
	 * present.
	 */
	private boolean detecParamsConfig(DynamicObject data) {
		getView().setVisible(false, "params_labelap2");
		if (!"true".equals(data.getString("enable")) || StringUtils.isBlank(data.getString(AGENTID))
				|| StringUtils.isBlank(data.getString(CORPID)) || StringUtils.isBlank(data.getString(CORPSECRET))) {
			getView().setVisible(true, new String[] { "params_flexpanelap3", "params_labelap3" });
			throw new KDException(new ErrorCode("parsms_error", "parsms is error"));
		}
		getView().setVisible(true, "params_labelap1");
		getView().addClientCallBack("detecPluginConfig");
		return true;
	}

	/**
	 * First step. Only a KDException whose code is "timed out" fails it. Any other error,
	 * including a rejected secret, is ignored here and left for the token step to report.
	 */
	private boolean detecNetworkservice(String corpId, String corpSecret, Account currentCenter) {
		try {
			WxqyhUtils.getAccessTokenWithException(corpId, corpSecret, currentCenter);
		} catch(KDException e) {
			ErrorCode errorCode = e.getErrorCode();
			if("timed out".equals(errorCode.getCode())) {	
				String url = WxqyhUtils.getQywxhHost(currentCenter);
				// The hint about a wrong URL appears only when a host is configured and that host
				// does not contain the configured qyapi_weixin_host value.
				if (StringUtils.isNotBlank(url) && !url.contains(PortalPropertiesUtils.get("qyapi_weixin_host"))) {
					Label label = (Label) this.getControl("labelap_net_tip");
					label.setText(ResManager.loadKDString("提示：企业微信地址错误，请检查系统参数--企业微信参数--企业微信URL是否正确。",
							"WxqyhDetecFormPlugin_2", "bos-portal-plugin", new Object[0]));
				}
				getView().setVisible(true, "net_flexpanelap3", "net_labelap3");
				getView().setVisible(false, "net_labelap2");
				throw e;
			}
		}catch(Exception ex) {
			DisCardUtil.discard();
		}
		getView().setVisible(true, "net_labelap1");
		getView().setVisible(false, "net_labelap2");
		getView().addClientCallBack("detecParamsConfig");
		return true;
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// isChange stays null if no callback has run since the form opened, so the parent receives
		// null rather than "true".
		String isChange = getView().getPageCache().get("isChange");
		getView().returnDataToParent(isChange);
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		String pkValue = getPageCache().get("selectedPk");
		if (StringUtils.isBlank(pkValue)) {
			return;
		}
		// Long.parseLong throws on a non-numeric key; that throw happens before the try block, so
		// the failure status is not written.
		DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkValue), "bos_wxqy_config");
		if (data == null) {
			return;
		}
		String corpSecret = data.getString(CORPSECRET);
		// The stored secret is decoded only when the encrypter recognises it as encrypted; a
		// plain-text secret is used as stored.
		if (StringUtils.isNotBlank(corpSecret) && EncrypterFactory.getEncrypter().isEncrypted(corpSecret)) {
			corpSecret = EncrypterFactory.getEncrypter().decode(corpSecret);
		}
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		try {
			// Every step waits 500 ms before it runs, so a fully successful chain of five steps
			// adds about 2.5 s.
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			DisCardUtil.discard();
		}
		boolean flag;
		try {
			if("detecNetworkservice".equals(e.getName())) {
				detecNetworkservice(data.getString(CORPID), corpSecret, currentCenter);
			} else if("detecParamsConfig".equals(e.getName())) {
				detecParamsConfig(data);
			} else if("detecPluginConfig".equals(e.getName())) {
				detecPluginConfig(data);
			} else if("detecGetAccessToken".equals(e.getName())) {
				detecGetAccessToken(data.getString(CORPID), corpSecret, currentCenter);
			} else if("detecTrustIP".equals(e.getName())) {
				flag = detecTrustIP(data.getString(CORPID), corpSecret, currentCenter);
				if(flag) {
					data.set("connstatus", "1");
					SaveServiceHelper.update(data);
					Tab tab = getView().getControl("tabap");
					tab.activeTab("tabpageap_success");
				}
			}
		} catch(Exception ex) {
			data.set("connstatus", "2");
			SaveServiceHelper.update(data);
			Label	label = (Label) this.getControl("labelap_title");
			label.setText(ResManager.loadKDString("配置检测终止", "WxqyhDetecFormPlugin_1", "bos-portal-plugin", new Object[0]));
			getView().setVisible(true, "cancel_detec");
			
		}
		// Set after every callback, success or failure, so closing the form tells the parent that
		// connstatus may have changed.
		getView().getPageCache().put("isChange", "true");
	}
}
