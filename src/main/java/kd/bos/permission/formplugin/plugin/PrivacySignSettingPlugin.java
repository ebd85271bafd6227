/*
 * Settings dialog for privacy-statement signing rules, with one switch for country or region and
 * one for administrative organisation. On opening, each switch is ticked from its public system
 * parameter and the tips label is filled. After a successful save, each switch's value is written
 * back to its parameter and "true" is returned to the parent list.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PrivacySignSettingPlugin extends AbstractFormPlugin {
    private static final String PRIVACY_COUNTRY_SWITCH = "privacy_country_switch";
    private static final String PRIVACY_COUNTRY = "privacy_country";
    private static final String PRIVACY_ORG_SWITCH = "privacy_org_switch";
    private static final String PRIVACY_ORG = "privacy_org";

    public PrivacySignSettingPlugin() {
    }

    public void afterCreateNewData(EventObject e) {
        this.initSwitchValue("privacy_country_switch", "privacy_country");
        this.initSwitchValue("privacy_org_switch", "privacy_org");
        Label label = (Label) this.getControl("tips");
        label.setText(ResManager.loadKDString("需要先启用签署规则，才能在隐私声明中维护国家地区和行政组织。以下规则同时启用时，则签署同时满足以下条件的隐私声明。", "PrivacySignSettingPlugin_0", "bos-portal-plugin", new Object[0]));
    }

    /**
     * Only a stored true is copied into the field; a false or missing parameter leaves the field
     * at its default value.
     */
    private void initSwitchValue(String paramKey, String ctlKey) {
        Boolean value = (Boolean) SystemParamServiceHelper.loadPublicParameterFromCache(paramKey);
        if (value != null && value.booleanValue()) {
            this.getModel().setValue(ctlKey, value);
        }

    }

    /**
     * A failed operation returns before anything is written, so parameters change only after a
     * successful save.
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String opKey = evt.getOperateKey();
        OperationResult opResult = evt.getOperationResult();
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }

        if ("save".equals(opKey)) {
            // The value of field privacy_country is saved under parameter key
            // privacy_country_switch, matching the pairs used by initSwitchValue.
            this.updateParameter("privacy_country_switch", this.getModel().getValue("privacy_country"));
            this.updateParameter("privacy_org_switch", this.getModel().getValue("privacy_org"));
            this.getView().returnDataToParent("true");
        }

    }

    /**
     * Each call saves a one-entry map, so the two switches are written in two separate calls.
     */
    private void updateParameter(String key, Object value) {
        Map<String, Object> switchMap = new HashMap<>(1);
        switchMap.put(key, value);
        SystemParamServiceHelper.savePublicParameter(switchMap);
    }
}
