/*
 * Connects the icon-choice form to a LightAppMobileService of its own and forwards control lookups
 * and clicks with the ICON type. New data builds the icon area through createIconAp, and the
 * service exists from initialize on.
 */
package kd.bos.portal.pluginnew.lightMobile;

import java.util.EventObject;

import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.portal.pluginnew.lightMobile.service.LightAppMobileService;

/**
 * 轻应用图标选择（mobile_light_app_icon）：事件交给 LightAppMobileService，类型 ICON
 */
public class LightMobileIconPlugin extends AbstractMobFormPlugin {
    private LightAppMobileService lightAppMobileService;

    @Override
    public void initialize() {
        lightAppMobileService = new LightAppMobileService(this.getView(), this.getModel(), this.getPageCache());
        // The close button is the only control registered for clicks here.
        this.addClickListeners(LightAppMobileService.BUTTON_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        lightAppMobileService.createIconAp();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        lightAppMobileService.controlBindClick(e, this, LightAppMobileService.ICON);
    }

    @Override
    public void click(EventObject evt) {
        lightAppMobileService.click(evt, this, LightAppMobileService.ICON);
    }
}
