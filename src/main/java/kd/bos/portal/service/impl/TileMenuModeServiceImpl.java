/*
 * Tile navigation mode: apps and menus open as tabs in the main portal view's "tabap" tab control.
 * The base class calls these hooks. This class chooses between app home and menu page, refuses new
 * tabs at 100, and shows the form on the main view when the request comes from another page.
 */
package kd.bos.portal.service.impl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.portal.service.MenuModeServiceAbstract;
import kd.bos.portal.service.bo.OpenPageContext;

/**
 * 磁贴导航菜单：菜单页面直接在门户主页的页签中打开
 */
public class TileMenuModeServiceImpl extends MenuModeServiceAbstract {

    private static final String TABAP = "tabap";

    /**
     * 最多同时打开的页面数
     */
    private static final int MAX_OPEN_PAGES = 100;

    /**
     * Created eagerly and shared. The class keeps no per-request state, so one instance serves
     * every caller.
     */
    private static TileMenuModeServiceImpl instance = new TileMenuModeServiceImpl();

    public static TileMenuModeServiceImpl getInstance() {
        return instance;
    }

    @Override
    protected String getShowFormTargetKey() {
        return TABAP;
    }

    /**
     * 打开菜单时直接打开菜单页面，只打开应用时打开应用首页
     */
    @Override
    protected void openAppMenuProcess(OpenPageContext openPageContext) {
        // A null menu id or the app-home flag opens the app's home page; otherwise the menu page
        // opens directly.
        if (openPageContext.getMenuId() == null || openPageContext.isAppHome()) {
            showAppWithOpenType(openPageContext);
        } else {
            doOpenMenu(openPageContext);
        }
        // After either branch, the main view's license notice cache entry for this app number is
        // cleared.
        openPageContext.getMainView().getPageCache().remove("Portal_LicenseGrayNotice_" + openPageContext.getAppNumber());
    }

    /**
     * 应用与菜单都占用门户主页的页签，超过上限时不允许打开
     */
    @Override
    protected boolean limitOpenPageNumber(OpenPageContext openPageContext, boolean isOpenApp) {
        IFormView mainView = openPageContext.getMainView();
        Tab tab = mainView.getControl(TABAP);
        List<Control> items = tab.getItems();
        // Null items count as no open tabs. At 100 or more open tabs, the call shows the message
        // and returns false, so nothing opens.
        if (items != null && items.size() >= MAX_OPEN_PAGES) {
            mainView.showMessage(ResManager.loadKDString("最多只能同时打开100个页面。", "TileMenuModeServiceImpl_0", BOS_PORTAL_PLUGIN));
            // The message was raised on the main view while the current view handles the request,
            // so the main view's pending action is sent through it.
            openPageContext.getCurrentView().sendFormAction(mainView);
            return false;
        }
        return true;
    }

    @Override
    protected void showMenuPage(OpenPageContext openPageContext, FormShowParameter formShowParameter) {
        IFormView mainView = openPageContext.getMainView();
        IFormView view = openPageContext.getCurrentView();
        // When the request comes from the main page itself, it shows the form directly. Otherwise
        // the form is shown on the main view, and that view's action is sent through the current
        // view so the client receives it.
        if (view.getPageId().equals(mainView.getPageId())) {
            view.showForm(formShowParameter);
        } else {
            mainView.showForm(formShowParameter);
            view.sendFormAction(mainView);
        }
    }
}
