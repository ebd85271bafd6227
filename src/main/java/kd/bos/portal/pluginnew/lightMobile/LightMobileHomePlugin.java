/*
 * Connects the light-app home form to a LightAppMobileService of its own and passes each event on
 * with the HOME type. The service is built in initialize from the view, model and page cache, so
 * every later handler relies on initialize having run.
 */
package kd.bos.portal.pluginnew.lightMobile;

import java.util.EventObject;

import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.portal.pluginnew.lightMobile.service.LightAppMobileService;

/**
 * 轻应用首页（mobile_light_app_home）：事件交给 LightAppMobileService，类型 HOME
 */
public class LightMobileHomePlugin extends AbstractMobFormPlugin {
    private LightAppMobileService lightAppMobileService;

    @Override
    public void initialize() {
        lightAppMobileService = new LightAppMobileService(this.getView(), this.getModel(), this.getPageCache());
        // flexpanelap4 is the only control this plugin registers for clicks.
        this.addClickListeners("flexpanelap4");
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, the manager app is shown first, then the home custom control is rendered.
        lightAppMobileService.showManagerApp();
        lightAppMobileService.renderCustomControlHome();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        lightAppMobileService.controlBindClick(e, this, LightAppMobileService.HOME);
    }

    @Override
    public void click(EventObject evt) {
        lightAppMobileService.click(evt, this, LightAppMobileService.HOME);
    }
}
