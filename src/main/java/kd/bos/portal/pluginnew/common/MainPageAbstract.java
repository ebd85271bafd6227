/*
 * Shared base for portal main-page plugins. Subclasses name the avatar control, say which portal
 * they serve and register slide forms. This class wires the avatar click, shows the avatar and
 * opens the home tab whenever new data is created. It also offers helpers to hide the assistant
 * slide page and to build the homepage guide for a main view.
 */
package kd.bos.portal.pluginnew.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.ImageUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 门户主页面
 */
public abstract class MainPageAbstract extends AbstractFormPlugin {

    /**
     * 头像控件标识
     */
    public abstract String getUsericon();

    /**
     * 是否新门户
     */
    public abstract boolean isNewPortal();

    /**
     * 注册侧滑表单
     */
    public abstract void setSlideBill(IClientViewProxy proxy);

    /**
     * 头像点击
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The avatar key comes from the subclass, so getUsericon must already answer while
        // listeners are registered.
        addClickListeners(getUsericon());
    }

    /**
     * 注册侧滑表单，显示用户头像，主页签显示首页
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Slide forms are registered through the client proxy each time new data is created,
        // before the avatar and tab are set up.
        setSlideBill(this.getView().getService(IClientViewProxy.class));
        Image userIcon = this.getControl(getUsericon());
        // A form without the avatar image, or without the tabap tab, skips that step instead of
        // failing.
        if (userIcon != null) {
            userIcon.setUrl(ImageUtil.getCurrentUserAvatarPath(true));
        }
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.activeTab(getMainPageTabKey());
        }
    }

    /**
     * 首页页签标识：门户参数 mainpage_tab_key 指定的页签，未指定时为 tabpageap
     */
    public String getMainPageTabKey() {
        Object tabKey = SystemParamServiceHelper.getPublicParameter("mainpage_tab_key");
        // A null or blank parameter falls back to tabpageap; a value such as "tabpage2" activates
        // that tab instead.
        return tabKey == null || StringUtils.isBlank(tabKey.toString()) ? "tabpageap" : tabKey.toString();
    }

    /**
     * 隐藏智能助手页面
     */
    protected void hideGaiPage() {
        Map<String, Object> params = new HashMap<>(2);
        params.put("formId", "gai_home_page");
        params.put("show", Boolean.FALSE);
        // Sends one showSlideBill action with show set to false for the gai_home_page form.
        this.getView().getService(IClientViewProxy.class).addAction("showSlideBill", params);
    }

    /**
     * 门户主页的新手引导步骤（bos_portal_guide，按主页表单与序号）
     */
    public static Map<String, Object> getHomepageGuideData(IFormView mainView) {
        String formId = mainView.getFormShowParameter().getFormId();
        List<Map<String, Object>> steps = new ArrayList<>();
        // Steps are ordered by seq, and the row limit is Integer.MAX_VALUE, so every step of the
        // form is read.
        for (DynamicObject step : QueryServiceHelper.query("bos_portal_guide", "key,title,content",
                new QFilter[] { new QFilter("form", "=", formId) }, "seq", Integer.MAX_VALUE)) {
            // LinkedHashMap keeps key, title and content in that order in each step.
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("key", step.getString("key"));
            item.put("title", step.getString("title"));
            item.put("content", step.getString("content"));
            steps.add(item);
        }
        Map<String, Object> guide = new HashMap<>(4);
        // The result is {formId, steps}; a form with no guide rows gets an empty step list, not
        // null.
        guide.put("formId", formId);
        guide.put("steps", steps);
        return guide;
    }
}
