/*
 * Connects the light-app page-choice form to a LightAppMobileService of its own, forwarding
 * control lookups and clicks with the PAGE type. The service is built in initialize, and new data
 * renders the choice list.
 */
package kd.bos.portal.pluginnew.lightMobile;

import java.util.EventObject;

import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.portal.pluginnew.lightMobile.service.LightAppMobileService;

/**
 * 轻应用页面选择（mobile_light_app_page）：事件交给 LightAppMobileService，类型 PAGE
 */
public class LightMobilePagePlugin extends AbstractMobFormPlugin {
    private LightAppMobileService lightAppMobileService;

    @Override
    public void initialize() {
        lightAppMobileService = new LightAppMobileService(this.getView(), this.getModel(), this.getPageCache());
        // Return, confirm and close labels are the controls registered for clicks.
        this.addClickListeners(LightAppMobileService.LABEL_RETURN, LightAppMobileService.LABEL_CONFIRM, LightAppMobileService.LABEL_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New data starts the choice on the cloud tab.
        lightAppMobileService.renderPageData(LightAppMobileService.TAB_CLOUD);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        lightAppMobileService.controlBindClick(e, this, LightAppMobileService.PAGE);
    }

    @Override
    public void click(EventObject evt) {
        lightAppMobileService.click(evt, this, LightAppMobileService.PAGE);
    }
}
