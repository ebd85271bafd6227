/*
 * Opens apps and their menu pages in the low-code navigation mode through a single shared instance
 * of a MenuModeServiceAbstract subclass. It reports "_submaintab_" as its show-form target key.
 * Menu forms are shown on the app's page, which the main view holds under the app number followed
 * by the main page id.
 */
package kd.bos.portal.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.portal.service.MenuModeServiceAbstract;
import kd.bos.portal.service.bo.OpenPageContext;
import kd.bos.portal.util.OpenPageUtils;

/**
 * 低代码导航菜单
 *
 */
public class AppMenuModeServiceImpl extends MenuModeServiceAbstract {

    private static AppMenuModeServiceImpl instance = new AppMenuModeServiceImpl();

    public static AppMenuModeServiceImpl getInstance() {
        return instance;
    }

    @Override
    protected String getShowFormTargetKey() {
        return "_submaintab_";
    }

    /**
     * 打开应用
     */
    @Override
    protected void openAppMenuProcess(OpenPageContext openPageContext) {
        // The app is shown first, then its menu is opened, and only then is this app's license
        // gray notice entry removed from the main view's page cache.
        showAppWithOpenType(openPageContext);
        doOpenMenu(openPageContext);
        openPageContext.getMainView().getPageCache().remove("Portal_LicenseGrayNotice_" + openPageContext.getAppNumber());
    }

    @Override
    protected boolean limitOpenPageNumber(OpenPageContext openPageContext, boolean isOpenApp) {
        // Only opening an app is limited by the home page tab count; opening a menu is always
        // allowed.
        if (!isOpenApp) {
            return true;
        }
        return OpenPageUtils.limitHomePageTabCount(openPageContext.getCurrentView());
    }

    @Override
    protected void showMenuPage(OpenPageContext openPageContext, FormShowParameter fsp) {
        String appNumber = openPageContext.getAppNumber();
        IFormView mainPageView = openPageContext.getMainView();
        IFormView view = openPageContext.getCurrentView();
        String appPageId = appNumber + mainPageView.getPageId();
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
        if (appPageView != null) {
            //应用页面与当前view为同一页面时，直接使用当前view
            if(appPageView.getPageId().equalsIgnoreCase(view.getPageId())){
                appPageView = view;
            }
            //支持前端回调关闭菜单对应的page
            List<IFormPlugin> pluginList = ((FormViewPluginProxy)appPageView.getService(FormViewPluginProxy.class)).getPlugIns();
            if(pluginList != null && pluginList.size() > 0){
                fsp.setCloseCallBack(new CloseCallBack(pluginList.get(0), "close_menupage"));
            }
            // When the app page is the current view, the form is shown on it directly. Otherwise
            // it is shown on the app page, and that page's actions are sent out through the
            // current view.
            if(view.getPageId().equals(appPageView.getPageId())) {
                view.showForm(fsp);
            }
            else {
                appPageView.showForm(fsp);
                view.sendFormAction(appPageView);
            }
        }
        else {
            // Without an app page in this main view no form is shown; only a tip or the pending
            // actions go back to the client.
            showPageTips(view);
        }
    }

    /**
     * With no pending actions the user gets a timeout tip. Otherwise the pending actions are added
     * as a sendDynamicFormAction for the current page id.
     */
    private void showPageTips(IFormView view) {
        List<Object> acts = view.getActionResult();
        // 没有可处理的action时提示超时
        if (acts == null || acts.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("系统已超时，请刷新重新登录。", "OpenPageUtils_9", "bos-portal-plugin"));
        } else {
            Map<String,Object> arg = new HashMap<>(2);
            arg.put("pageId", view.getPageId());
            arg.put("actions", acts);
            ((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("sendDynamicFormAction",arg);
        }
    }

}
