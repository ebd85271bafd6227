/*
 * Connects the light-app detail form to a LightAppMobileService of its own and forwards clicks
 * with the MA_SHOW type. Unlike the other light-app forms it has no onGetControl handler.
 * Message-box answers go to the service's delete handling.
 */
package kd.bos.portal.pluginnew.lightMobile;

import java.util.EventObject;

import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.portal.pluginnew.lightMobile.service.LightAppMobileService;

/**
 * 轻应用详情（mobile_light_app_show）：事件交给 LightAppMobileService，类型 MA_SHOW
 */
public class LightMobileShowPlugin extends AbstractMobFormPlugin {
    private LightAppMobileService lightAppMobileService;

    @Override
    public void initialize() {
        lightAppMobileService = new LightAppMobileService(this.getView(), this.getModel(), this.getPageCache());
        // Close, delete and modify labels are the controls registered for clicks.
        this.addClickListeners(LightAppMobileService.LABEL_CLOSE, LightAppMobileService.LABEL_DELETE, LightAppMobileService.LABEL_MODIFY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        lightAppMobileService.mobileMaShowName();
    }

    @Override
    public void click(EventObject evt) {
        lightAppMobileService.click(evt, this, LightAppMobileService.MA_SHOW);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Every confirm callback of this form goes to doDelete, which decides what the answer
        // means.
        lightAppMobileService.doDelete(messageBoxClosedEvent);
    }
}
