/*
 * Runs a five-step DingDing connection check on the record whose id the opener passed as pkValue,
 * one step per client callback. The start or re-run button switches to the check tab and queues
 * "detecNetworkservice". Each step passes by showing its success label, hiding its in-progress
 * label and queuing the next step's callback: network, parameters, plugin, access token, then
 * trusted IP. A step that throws ends the chain, and the record's connstatus is saved as "2". The
 * last step saves "1" and opens the success tab.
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
import kd.bos.login.thirdauth.app.dingding.DDUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.DisCardUtil;

import org.apache.commons.lang3.StringUtils;

public class DingDingDetecFormPlugin extends AbstractFormPlugin {
    private static final String AGENTID = "agentid";
    private static final String APPKEY = "appkey";
    private static final String APPSECRET = "appsecret";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("start_detec", "cancel_detec", "redetec");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The id arrives only as a custom show parameter, so it is copied into the page cache
        // where later requests (clicks, callbacks) can read it back.
        Object pkValue = fsp.getCustomParam("pkValue");
        if (pkValue != null) {
            getPageCache().put("selectedPk", pkValue.toString());
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Null when the form was opened without pkValue; the check still starts, but every
        // callback then returns at once without changing anything.
        String pkValue = getPageCache().get("selectedPk");
        if ("start_detec".equals(key)) {
            startDetecConfig(pkValue);
        } else if ("redetec".equals(key)) {
            reStartDetecConfig(pkValue);
        }
    }

    private void startDetecConfig(String pkValue) {
        Tab tab = (Tab) this.getView().getControl("tabap");
        // Switching to the check tab happens right away, while the steps run later through client
        // callbacks.
        tab.activeTab("tabpageap_detec");
        //配置检测
        //网络服务
        this.getView().addClientCallBack("detecNetworkservice");

    }

    private void reStartDetecConfig(String pkValue) {
        // Refreshes the view first, then runs the same chain again from the network step.
        this.getView().updateView();
        startDetecConfig(pkValue);
    }

    /**
     * 信任IP配置
     *
     * @param appKey 应用参数app_key
     * @param appSecret 应用参数app_secret
     */
    private boolean detecTrustIP(String appKey, String appSecret, Account currentCenter) {
        String accessToken = "";
        try {
            // Only fetching a token and then looking up a user with it shows whether the IP is
            // allowed; the user id passed is never read back.
            accessToken = DDUtils.getAccess_token(appKey, appSecret, currentCenter);
            DDUtils.getUserId(accessToken, "hfjdshfjdshfsdjfh", currentCenter);
        } catch (KDException e) {
            // Only error code "60020" stops the chain here: it shows the failure panel and
            // rethrows so clientCallBack records the failure. Any other KDException falls through
            // and the step counts as passed.
            if ("60020".equals(e.getErrorCode().getCode())) {
                this.getView().setVisible(true, "ip_labelflexpanelap3", "ip_labelap3");
                this.getView().setVisible(false, "ip_labelap2");
                throw e;
            }
        } catch (Exception e) {
            DisCardUtil.discard();
        }
        this.getView().setVisible(false, "ip_labelap2");
        this.getView().setVisible(true, "ip_labelap");
        return true;
    }

    /**
     * 获取AccessToken
     *
     * @param appKey 应用参数app_key
     * @param appSecret 应用参数app_secret
     */
    private boolean detecGetAccessToken(String appKey, String appSecret, Account currentCenter) {
        String accessToken = "";
        try {
            // Any exception is dropped and leaves accessToken as "", so the isBlank test below
            // treats a failed call and an empty token alike.
            accessToken = DDUtils.getAccessTokenWithException(appKey, appSecret, currentCenter);
        } catch (Exception e) {
            DisCardUtil.discard();
        }
        this.getView().setVisible(false, "gettoken_labelap2");
        if (StringUtils.isBlank(accessToken)) {
            this.getView().setVisible(true, "gettoken_lflexpanelap3", "gettoken_labelap3");
            // Throwing is how a step ends the chain: clientCallBack catches it, saves connstatus
            // "2" and shows the cancel button.
            throw new KDException(new ErrorCode("getAccessToken_error", "getAccessToken is error"));
        }
        this.getView().setVisible(true, "gettoken_labelap1");
        this.getView().addClientCallBack("detecTrustIP");
        return true;
    }

    /**
     * 插件配置检测
     *
     * @param data 第三方登录服务配置表
     */
    private boolean detecPluginConfig(DynamicObject data) {

        this.getView().setVisible(false, "plugin_labelap2");
        this.getView().setVisible(true, "plugin_labelap1");
        // Never reads data or fails; it only marks the plugin step as passed and queues the
        // access-token step.
        this.getView().addClientCallBack("detecGetAccessToken");
        return true;
    }

    /**
     * 第三方登录服务参数配置检测
     *
     * @param data 第三方登录服务配置表
     */
    private boolean detecParamsConfig(DynamicObject data) {

        this.getView().setVisible(false, "params_labelap2");

        // The parameters pass only when "enable" reads exactly "true" and appkey and appsecret are
        // both non-blank; e.g. enable "false" fails even with both keys set.
        if (!"true".equals(data.getString("enable")) || StringUtils.isBlank(data.getString("appkey"))
                    || StringUtils.isBlank(data.getString("appsecret"))) {
            this.getView().setVisible(true, "params_flexpanelap3", "params_labelap3");
            throw new KDException(new ErrorCode("parsms_error", "parsms is error"));
        }
        this.getView().setVisible(true, "params_labelap1");
        this.getView().addClientCallBack("detecPluginConfig");
        return true;
    }

    /**
     * 网络服务检测
     *
     * @param appKey 应用参数app_key
     * @param appSecret 应用参数app_secret
     */
    private boolean detecNetworkservice(String appKey, String appSecret, Account currentCenter) {
        try {
            DDUtils.getAccessTokenWithException(appKey, appSecret, currentCenter);
        } catch (KDException e) {
            // Only a KDException whose code is "timed out" stops the chain. Other KDExceptions and
            // all other exceptions fall through to the success labels below.
            if ("timed out".equals(e.getErrorCode().getCode())) {
                String url = DDUtils.getDDHost(currentCenter, currentCenter.getTenantId());
                // 提示：钉钉地址错误，请检查系统参数--钉钉参数--钉钉URL是否正确。
                if (StringUtils.isNotBlank(url) && !url.contains("https://oapi.dingtalk.com")) {
                    Label label = (Label) this.getControl("labelap_net_tip");
                    label.setText(ResManager.loadKDString("提示：钉钉地址错误，请检查系统参数--钉钉参数--钉钉URL是否正确。",
                                "WxqyhDetecFormPlugin_3", "bos-portal-plugin"));
                }
                this.getView().setVisible(true, "net_flexpanelap3", "net_labelap3");
                this.getView().setVisible(false, "net_labelap2");
                throw e;
            }
        } catch (Exception e) {
            DisCardUtil.discard();
        }
        this.getView().setVisible(true, "net_labelap1");
        this.getView().setVisible(false, "net_labelap2");
        this.getView().addClientCallBack("detecParamsConfig");
        return true;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Null if no callback has run since the form opened; otherwise "true". The value is passed
        // to the parent form as it stands.
        String isChange = this.getView().getPageCache().get("isChange");
        this.getView().returnDataToParent(isChange);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String pkValue = getPageCache().get("selectedPk");
        if (StringUtils.isBlank(pkValue)) {
            return;
        }
        // pkValue must parse as a long. The config is loaded again on every callback, so each step
        // sees the record as saved, including any connstatus written by an earlier step.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkValue),
                    "bos_dingding_config");
        if (data == null) {
            return;
        }
        String appSecret = data.getString("appsecret");
        // The secret is decoded only when the encrypter reports it as encrypted; a plain stored
        // secret is used as it is.
        if (StringUtils.isNotBlank(appSecret) && EncrypterFactory.getEncrypter().isEncrypted(appSecret)) {
            appSecret = EncrypterFactory.getEncrypter().decode(appSecret);
        }
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        try {
            // Each step waits 500 ms before running, so a full passing run takes at least 2.5 s of
            // waiting. An interrupted sleep is ignored and the step still runs.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            DisCardUtil.discard();
        }
        try {
            // Callback names must match the strings queued by the steps; an unknown name runs no
            // step but still sets isChange.
            if ("detecNetworkservice".equals(e.getName())) {
                this.detecNetworkservice(data.getString("appkey"), appSecret, currentCenter);
            } else if ("detecParamsConfig".equals(e.getName())) {
                this.detecParamsConfig(data);
            } else if ("detecPluginConfig".equals(e.getName())) {
                this.detecPluginConfig(data);
            } else if ("detecGetAccessToken".equals(e.getName())) {
                this.detecGetAccessToken(data.getString("appkey"), appSecret, currentCenter);
            } else if ("detecTrustIP".equals(e.getName())) {
                boolean tuestIPRes = this.detecTrustIP(data.getString("appkey"), appSecret, currentCenter);
                if (tuestIPRes) {
                    // Reached only after all four earlier steps have passed, because each step is
                    // queued only by the one before it.
                    data.set("connstatus", "1");
                    SaveServiceHelper.update(data);
                    Tab tab = (Tab) this.getView().getControl("tabap");
                    tab.activeTab("tabpageap_success");
                }

            }
        } catch (Exception ex) {
            // One catch covers every step, so a failure at any point saves the same status "2" and
            // the same stopped title.
            data.set("connstatus", "2");
            SaveServiceHelper.update(data);
            Label label = (Label) this.getControl("labelap_title");
            label.setText(ResManager.loadKDString("配置检测终止", "WxqyhDetecFormPlugin_1", "bos-portal-plugin"));
            this.getView().setVisible(true, "cancel_detec");
        }
        // Set after any callback that got past the loading checks, pass or fail, so the parent
        // learns that connstatus may have changed.
        this.getView().getPageCache().put("isChange", "true");

    }
}
