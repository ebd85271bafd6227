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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 隐藏智能助手页面
     */
    protected void hideGaiPage() {
        Map<String, Object> params = new HashMap<>(2);
        params.put("formId", "gai_home_page");
        params.put("show", Boolean.FALSE);
        this.getView().getService(IClientViewProxy.class).addAction("showSlideBill", params);
    }

    /**
     * 门户主页的新手引导步骤（bos_portal_guide，按主页表单与序号）
     */
    public static Map<String, Object> getHomepageGuideData(IFormView mainView) {
        String formId = mainView.getFormShowParameter().getFormId();
        List<Map<String, Object>> steps = new ArrayList<>();
        for (DynamicObject step : QueryServiceHelper.query("bos_portal_guide", "key,title,content",
                new QFilter[] { new QFilter("form", "=", formId) }, "seq", Integer.MAX_VALUE)) {
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("key", step.getString("key"));
            item.put("title", step.getString("title"));
            item.put("content", step.getString("content"));
            steps.add(item);
        }
        Map<String, Object> guide = new HashMap<>(4);
        guide.put("formId", formId);
        guide.put("steps", steps);
        return guide;
    }
}
