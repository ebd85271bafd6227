/*
 * Mobile form plugin for editing an existing light app. Every event is forwarded to one
 * LightAppMobileService, which initialize builds from this view, model and page cache. Each
 * forwarded call passes the mode "modify", so the shared service takes its edit path.
 */
package kd.bos.portal.pluginnew.lightMobile;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.portal.pluginnew.lightMobile.service.LightAppMobileService;

/**
 * 轻应用修改
 */
public class LightMobileModifyPlugin extends AbstractMobFormPlugin implements ItemClickListener {
    //移动端业务组件
    private LightAppMobileService lightAppMobileService;

    @Override
    public void initialize() {
        // This must run before any other callback here, because all of them use this field.
        lightAppMobileService = new LightAppMobileService(this.getView(), this.getModel(), this.getPageCache());
        this.addClickListeners("button_close","button_save","flexpanelicon",
                "imageap","vectorap","vector_form","label_default",
                "label_form","label_default_pc","label_form_pc","vector_form_pc");
    }

    @Override
    public void beforeBindData(EventObject e) {
        TextEdit textEdit = this.getControl("url");
        // The url field is made optional before the stored data is loaded into the form.
        textEdit.setMustInput(false);
        lightAppMobileService.loadModifyData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        lightAppMobileService.propertyChanged(e, this, "modify");
    }

    @Override
    public void click(EventObject evt) {
        lightAppMobileService.click(evt, this, "modify");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        lightAppMobileService.confirmListClosed(closedCallBackEvent, "modify");
    }
}
