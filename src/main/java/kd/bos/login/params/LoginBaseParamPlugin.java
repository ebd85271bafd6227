/*
 * Adjusts which login-parameter controls are visible on the form, based on the deployment mode,
 * the OEM environment and the LDAP settings. When new data is created, it first lays out the LDAP
 * section, then hides the global-deployment and OEM controls. The LDAP layout always goes through
 * isEnableLdapChanged, either from stored account parameters on load or from property changes.
 * When the admin password is edited, it is written back in re-encoded form.
 */
package kd.bos.login.params;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.user.ConfigureationService;
import kd.bos.login.util.GlobalDeployUtils;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

/**
 * 系统参数配置-登录基础参数
 */
public class LoginBaseParamPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        /**
         * 加载LDAP参数信息:
         */
        ldapConfig();
        /**
         * 全球部署配置
         */
        globalDeployConfig();

        /**
         * OEM环境隐藏AI洞察面板
         */
        oemConfig();
    }

    /**
     * In a global deployment for the current tenant, the SMS login switch, the message timeout
     * field and their two labels are hidden. Otherwise their visibility is left as the form
     * defines it.
     */
    private void globalDeployConfig() {
        boolean isGlobalDeploy = GlobalDeployUtils.isGlobalDeploy(RequestContext.get().getTenantId());
        if (isGlobalDeploy) {
            this.getView().setVisible(false, "open_sms_login", "labelap1", "msg_timeout", "labelap3");
        }
    }

    /**
     * The AI insight panel is hidden only when the environment reports OEM; otherwise nothing
     * changes.
     */
    private void oemConfig() {
        boolean isOemEnv = DevVerifyServiceHelper.isOEMEnv();
        if (isOemEnv) {
            this.getView().setVisible(false, "ai_insight_panel");
        }
    }

    /**
     * On load, the identity check type is read from the common parameters of the account resolved
     * for the current account and tenant ids, not from the form model. The enable flag, however,
     * comes from the model.
     */
    private void ldapConfig() {
        Object isenablead = this.getModel().getValue("isenablead");
        Account currentCenter = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId());
        Map<String, Object> parameters = ConfigureationService.getCommonParameters(currentCenter);
        Object type = parameters.get("identitychecktype");
        this.isEnableLdapChanged(isenablead, type);
    }

    /**
     * 显示新LDAP配置
     */
    private void showNewLdap(boolean enableLdap) {
        // flexpanelap4 follows the enable flag, while the listed controls are always shown. This
        // layout shows the user mapping, user DN and admin DN and password controls, hides the
        // domain and search controls, and writes "0" as the check type.
        this.getView().setVisible(enableLdap, "flexpanelap4");
        this.getView().setVisible(true, "identitychecktype", "ldapurl", "labelap4", "ladpusermapping",
                "labelap6", "userfdn", "labelap7", "admindn", "labelap8", "adminpassword", "labelap9", "check_user_type", "ldap_user_flag");
        this.getModel().setValue("identitychecktype", "0");
        this.getView().setVisible(false, "domain", "labelap5", "ldap_search_prefix", "flexpanelap5",
                "ldap_search_dn", "flexpanelap6");
    }

    /**
     * 显示旧LDAP配置
     */
    private void showOldLdap(boolean enableLdap) {
        // This is the mirror of showNewLdap: the domain, search prefix and search DN controls are
        // shown, the mapping and admin controls are hidden, and "1" is written as the check type.
        this.getView().setVisible(enableLdap, "flexpanelap4");
        this.getView().setVisible(true, "identitychecktype", "ldapurl", "labelap4",
                "domain", "labelap5", "ldap_search_prefix",
                "flexpanelap5", "ldap_search_dn", "flexpanelap6", "check_user_type");
        this.getModel().setValue("identitychecktype", "1");
        this.getView().setVisible(false, "ladpusermapping", "labelap6", "userfdn", "labelap7", "admindn",
                "labelap8", "adminpassword", "labelap9", "ldap_user_flag");
    }

    /**
     * 处理显示逻辑，返回当前状态值
     */
    private boolean isEnableLdapChanged(Object isenablead, Object type) {
        // Examples: flag true and type null gives the old layout; type "1" gives the old layout
        // whatever the flag is; type "0" gives the new layout. If the flag is not a Boolean, for
        // example null, no layout changes and false is returned.
        boolean ldap = false;
        if (isenablead instanceof Boolean) {
            ldap = (Boolean) isenablead;
            if (ldap && null == type) {
                this.showOldLdap(ldap);
            } else if (null != type && ("1").equals(type)) {
                this.showOldLdap(ldap);
            } else {
                this.showNewLdap(ldap);
            }
        }
        return ldap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals("isenablead")) {
            // Only the first entry of the change set is read. The check type is taken from the
            // model at that moment.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object type = this.getModel().getValue("identitychecktype");
            this.isEnableLdapChanged(newValue, type);
        }

        if (name.equals("identitychecktype")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // The flag is parsed from its string form, so null or any value other than "true"
            // counts as disabled.
            boolean isEnablead = Boolean.parseBoolean(String.valueOf(this.getModel().getValue("isenablead")));
            // The new value is compared with the string "1"; any other value selects the new
            // layout.
            if (newValue.equals("1")) {
                this.showOldLdap(isEnablead);
            } else {
                this.showNewLdap(isEnablead);
            }
        }

        if ("adminpassword".equals(name)) {
            Object getNewValue = e.getChangeSet()[0].getNewValue();
            String value = String.valueOf(getNewValue);
            // Only non-empty values that Encrypters does not report as encrypted are rewritten:
            // the value is passed through decode and then encode, and stored back into the same
            // field.
            if (!ObjectUtils.isEmpty(getNewValue) && !Encrypters.isEncrypted(value)) {
                //重新加密
                String decode = Encrypters.encode(Encrypters.decode(value));
                this.getModel().setValue("adminpassword", decode);
            }
        }
    }
}
