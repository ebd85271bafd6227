/*
 * Sets up the older portal main page on top of MainPageAbstract: it names "usericon" as the avatar
 * control, reports itself as not the new portal, registers two slide-out forms and makes homepage
 * tabs fixable, and opens the personal-info slide panel when the avatar is clicked.
 */
package kd.bos.portal.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.portal.pluginnew.common.MainPageAbstract;

/**
 * 看板组件页面-包含头像的显示等
 */
public class MainPagePlugin extends MainPageAbstract {

    @Override
    public String getUsericon() {
        return "usericon";
    }

    @Override
    public boolean isNewPortal() {
        return false;
    }

    /**
     * Registers the slide forms on the client ahead of use: personal info slides in from the
     * right, and the marked-menu list slides in from the top with an offset of 48.
     */
    @Override
    public void setSlideBill(IClientViewProxy proxy) {
        //右侧侧板
        Map<String, Object> rightSlideMap = new HashMap<String, Object>(1);
        rightSlideMap.put("dc", "right");
        rightSlideMap.put("formId", "bos_portal_personalinfo");
        proxy.addAction("setSlideBillFormId", rightSlideMap);
        //顶部侧板
        Map<String, Object> map = new HashMap<>();
        map.put("direction", "top");
        map.put("formId", "portal_usermarkedmenulist");
        map.put("offset", 48);
        proxy.addAction("setSlideBillFormId", map);
        //分页签是否可固定
        Map<String, Object> homepageTabMap = new HashMap<>();
        homepageTabMap.put("tabCanFixed", true);
        this.getView().updateControlMetadata("homepagetabap", homepageTabMap);
    }

    @Override
    public void click(EventObject evt) {
        // super.click runs first, so the base page's own click handling still happens for every
        // control.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> params = new HashMap<String, Object>(1);
        if ("usericon".equals(key)) {
            //右侧弹出层
            params.put("formId", "bos_portal_personalinfo");
            // The formId here must match the one registered for the right-hand slide in
            // setSlideBill, so that showSlideBill opens that registered panel.
            proxy.addAction("showSlideBill", params);
            hideGaiPage();
        }
    }


}
