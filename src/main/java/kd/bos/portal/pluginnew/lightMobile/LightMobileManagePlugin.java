/*
 * Connects the light-app manage form to a LightAppMobileService of its own, forwarding control
 * lookups, clicks and closed-form callbacks with the MANAGE type. Rendering happens after binding
 * rather than on new data. The service is created in initialize, which must run before any other
 * handler.
 */
package kd.bos.portal.pluginnew.lightMobile;

import java.util.EventObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.portal.pluginnew.lightMobile.service.LightAppMobileService;

/**
 * 轻应用管理（mobile_light_app_manage）：事件交给 LightAppMobileService，类型 MANAGE
 */
public class LightMobileManagePlugin extends AbstractMobFormPlugin {
    private LightAppMobileService lightAppMobileService;

    @Override
    public void initialize() {
        lightAppMobileService = new LightAppMobileService(this.getView(), this.getModel(), this.getPageCache());
        // Registers the return panel and both add-app controls, the image and the label.
        this.addClickListeners(LightAppMobileService.FLEXRETURN, LightAppMobileService.IMAGE_ADD_APP, LightAppMobileService.LABEL_ADD_APP);
    }

    @Override
    public void afterBindData(EventObject e) {
        lightAppMobileService.renderCustomControlManage();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        lightAppMobileService.controlBindClick(e, this, LightAppMobileService.MANAGE);
    }

    @Override
    public void click(EventObject evt) {
        lightAppMobileService.click(evt, this, LightAppMobileService.MANAGE);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Child forms closed from this page report back to the service under MANAGE.
        lightAppMobileService.confirmListClosed(closedCallBackEvent, LightAppMobileService.MANAGE);
    }
}
