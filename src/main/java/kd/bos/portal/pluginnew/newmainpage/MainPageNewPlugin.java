/*
 * Main-page plugin for the new portal layout: it sets up the client's slide-out panels and tab
 * controls, wires click and tab listeners, and runs an organization selector. The selector loads
 * over two client round trips. afterCreateNewData queues loadCurrentOrgData, which puts only the
 * current org into the combo, caches its id under "orgId" and queues initOrgComboEdit.
 * initOrgComboEdit then fills in every permitted org. Clicking a combo entry sets or clears the
 * user's default org, and changing the combo value switches it. Closing a tab closes its server
 * view; reopening a tab shows its stored form again under a new page id.
 */
package kd.bos.portal.pluginnew.newmainpage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabOperationEvent;
import kd.bos.form.control.events.TabOperationListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.login.utils.StringUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.portal.pluginnew.common.MainPageAbstract;
import kd.bos.portal.service.factory.MenuModeFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 新门户相关
 */
public class MainPageNewPlugin extends MainPageAbstract implements ClickListener, TabCloseListener, TabOperationListener {
    /**
     * Key of the user icon control; click() opens the personal center for this same key.
     */
    @Override
    public String getUsericon() {
        return "newusericon";
    }

    @Override
    public boolean isNewPortal() {
        return true;
    }

    /**
     * Registers four slide-out forms with the client, each through its own setSlideBillFormId
     * action. They are the personal center from the top right, the task and message panel, the
     * marked menu list from the top, and the new app panel from the left with a mask. Each uses a
     * top offset of 48.
     */
    @Override
    public void setSlideBill(IClientViewProxy proxy) {
        Map<String, Object> personalCenterMap = new HashMap<>(1);
        personalCenterMap.put("direction", "topRight");
        personalCenterMap.put("formId", "bos_portal_personalcenter");
        personalCenterMap.put("visualStyle","newDesign");
        Map<String, Object> offset = new HashMap<>();
        offset.put("top", 48);
        personalCenterMap.put("offsetInAllDC", offset);
        Map<String, Object> borderRadius = new HashMap<>();
        borderRadius.put("borderRadius", "8px");
        borderRadius.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
        personalCenterMap.put("style", borderRadius);
        proxy.addAction("setSlideBillFormId", personalCenterMap);

        Map<String, Object> taskMap = new HashMap<>(1);
        taskMap.put("dc", "right");
        taskMap.put("formId", "bos_portal_taskandmsg");
        Map<String, Object> taskOffset = new HashMap<>();
        taskOffset.put("top", 48);
        taskMap.put("offsetInAllDC", taskOffset);
        Map<String, Object> taskNewBoxShadow = new HashMap<>();
        taskNewBoxShadow.put("boxShadow", "0px 30px 24px 6px rgb(0 0 0 / 10%)");
        taskMap.put("style", taskNewBoxShadow);
        proxy.addAction("setSlideBillFormId", taskMap);

        Map<String, Object> map = new HashMap<>();
        map.put("direction", "top");
        map.put("formId", "portal_usermarkedmenulist");
        map.put("offset", 48);
        proxy.addAction("setSlideBillFormId", map);

        Map<String, Object> makeNewMap = new HashMap<>();
        makeNewMap.put("direction", "left");
        makeNewMap.put("formId", "bos_portal_myapp_new");
        Map<String, Object> offsetInAllDCMap = new HashMap<>();
        offsetInAllDCMap.put("top", String.valueOf(48));
        makeNewMap.put("offsetInAllDC", offsetInAllDCMap);
        Map<String, Object> makeNewBoxShadow = new HashMap<>();
        makeNewBoxShadow.put("boxShadow", "-9px 24px 24px 6px rgb(0 0 0 / 10%)");
        makeNewMap.put("style", makeNewBoxShadow);
        Map<String, Object> maskInfoMap = new HashMap<>();
        maskInfoMap.put("isShowHeader", true);
        maskInfoMap.put("bgColor", "rgba(55,55,55,.5)");
        makeNewMap.put("maskInfo", maskInfoMap);
        proxy.addAction("setSlideBillFormId", makeNewMap);
        // The home tab can be pinned, and it is identified by the key that getMainPageTabKey
        // returns.
        Map<String, Object> homepageTabMap = new HashMap<>();
        homepageTabMap.put("tabCanFixed", Boolean.TRUE);
        homepageTabMap.put("homeTabKey", getMainPageTabKey());
        this.getView().updateControlMetadata("homepagetabap", homepageTabMap);
    }

    /**
     * Listeners are attached only when the control exists, so a layout without the tab or the org
     * combo still loads. Clicks on the org combo reach click() with the key "orgcombofield".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabCloseListener(this);
            tab.addTabReOpenListener(this);
        }
        ComboEdit comboEdit = this.getControl("orgcombofield");
        if (comboEdit != null) {
            comboEdit.addClickListener(this);
        }
        addClickListeners("usernameiconflex", "username");
    }

    /**
     * Navigation menu metadata is always updated. Everything else depends on the tile menu mode
     * and on whether accounts and orgs are visible.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> navMap = new HashMap<>();
        navMap.put("showType", 1);
        this.getView().updateControlMetadata("appnavigationmenuap", navMap);
        // Tile menu mode gives the tab bar a slideable style and puts the same icon on the home
        // tab pages. It also hides the separate home page tab.
        if (MenuModeFactory.tileMenuModeEnable()) {
            Map<String, Object> tabMap = new HashMap<>();
            tabMap.put("hideNav", Boolean.FALSE);
            tabMap.put("tabStyle", 5);
            tabMap.put("canSlide", Boolean.TRUE);
            tabMap.put("sddi", Boolean.TRUE);
            this.getView().updateControlMetadata("tabap", tabMap);

            Map<String, Object> iconMap = new HashMap<>();
            iconMap.put("icon", "kdfont kdfont-gongzuotai");
            this.getView().updateControlMetadata("tabpageap", iconMap);
            this.getView().updateControlMetadata("gpt_home_page", iconMap);
            // An extra tab page is named by this public parameter; it gets the icon only when the
            // parameter is non-empty.
            String tabKey = (String) SystemParamServiceHelper.getPublicParameter("mainpage_tab_key");
            if (StringUtils.isNotEmpty(tabKey)) {
                this.getView().updateControlMetadata(tabKey, iconMap);
            }
            Map<String, Object> yzjIconMap = new HashMap<>();
            yzjIconMap.put("icon", "kdfont kdfont-xietongyun");
            this.getView().updateControlMetadata("yzjportal", yzjIconMap);
            Map<String, Object> comboMap = new HashMap<>();
            comboMap.put("defType", 1);
            comboMap.put("skipShortCutFocus", true);
            comboMap.put("fp", ResManager.loadKDString("请输入组织名称/编码", "MainPageNewPlugin_23", "bos-portal-plugin"));
            this.getView().updateControlMetadata("orgcombofield", comboMap);
            this.getView().setVisible(Boolean.FALSE, "homepagetabap");
        }
        //判断租户显示操作中心或帐套组织
        if (MenuModeFactory.accountAndOrgVisible()) {
            this.getView().setVisible(Boolean.TRUE, "username");
            // Org loading is deferred to a later client round trip; clientCallBack picks it up
            // under this name.
            this.getView().addClientCallBack("loadCurrentOrgData");
            setUserName();
        }
        hideMyAppIcon();
    }

    /**
     * 标签栏或收藏夹菜单隐藏时，隐藏我的应用字样
     */
    private void hideMyAppIcon(){
        // Both controls are expected to exist. The panel flexpanelap10 is hidden when either the
        // favourites panel or the marks icon is invisible, and nothing here shows it again.
        Container flex = this.getControl("flexpanelap6");
        Vector myAppIcon = this.getControl("mymarksapp");
        //标签栏收藏夹菜单
        if (flex.isInvisible() || myAppIcon.isInvisible()) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap10");
        }
    }

    /**
     * The base class handles the click first. Only the user name controls and the org combo are
     * handled here; any other key does nothing more.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "username":
            case "usernameiconflex":
            case "newusericon":
                openPersonalCenter();
                break;
            case "orgcombofield":
                setDefaultOrg(evt);
                break;
            default:
                break;
        }
    }

    /**
     * The action tells the client to slide out the personal center form, and then the base class's
     * hideGaiPage runs.
     */
    private void openPersonalCenter() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> slideMap = new HashMap<>(1);
        slideMap.put("formId", "bos_portal_personalcenter");
        proxy.addAction("showSlideBill", slideMap);
        hideGaiPage();
    }

    /**
     * Only a ClickEvent carries the params map. The client sends the org id as "id" and a
     * "setDefault" flag. For example, {id:"100", setDefault:"true"} makes org 100 the user's
     * default. Any other flag value, including none, deletes that user's default-org record for
     * org 100. The same map is then sent back to the combo, and a missing or non-numeric id throws
     * when parsed.
     */
    private void setDefaultOrg(EventObject evt) {
        if (!(evt instanceof ClickEvent)) {
            return;
        }
        ClickEvent clickEvent = (ClickEvent) evt;
        //获取参数
        Map<String, Object> paramsMap = clickEvent.getParamsMap();
        Object setDefault = paramsMap.get("setDefault");
        //获取userid
        long userId = RequestContext.get().getCurrUserId();
        if (setDefault != null && Boolean.TRUE.toString().equals(setDefault.toString())) {
            //设置默认组织
            UserServiceHelper.setUserDefaultOrg(userId, Long.parseLong(paramsMap.get("id").toString()));
        } else {
            //取消默认组织
            deleteDefaultOrg(userId, Long.parseLong(paramsMap.get("id").toString()));
        }
        setDefault(paramsMap);
    }

    /**
     * Deletes only the bas_userdefaultorg rows that match both this user and this org.
     */
    private void deleteDefaultOrg(Long userId, Long orgId) {
        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] filters = new QFilter[]{userFilter, orgFilter};
        DeleteServiceHelper.delete("bas_userdefaultorg", filters);
    }

    /**
     * With zero or one account for the tenant, the account label and its separator are hidden.
     * Otherwise the label shows the current account's name, and it stays unchanged if that id
     * finds no account.
     */
    private void setAccountName() {
        List<Account> allAccounts = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
        //租户只有一个帐套的时候隐藏帐套界面
        if (allAccounts.size() <= 1) {
            this.getView().setVisible(Boolean.FALSE, "accountlabelap", "splitlabel");
            return;
        }
        //获取帐套Id
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        if (account != null) {
            Label label = this.getControl("accountlabelap");
            label.setText(account.getAccountName());
        }
    }

    /**
     * Calls the combo's client method updateDefaultValue with the whole map as its single
     * argument, so the client reads "id" and "setDefault" from it.
     */
    private void setDefault(Map<String, Object> map) {
        IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
        viewProxy.invokeControlMethod("orgcombofield", "updateDefaultValue", new Object[]{map});
    }

    /**
     * Both names are callbacks this class queues itself: first loadCurrentOrgData, which then
     * queues initOrgComboEdit.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if ("loadCurrentOrgData".equals(e.getName())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"accountorgflex"});
            setAccountName();
            //初始化组织
            loadCurrentOrgData();
        } else if ("initOrgComboEdit".equals(e.getName())) {
            initOrgComboEdit();
        }
    }

    /**
     * 根据id加载当前组织的 名称和编码 构成下拉框显示的组织
     */
    private void loadCurrentOrgData() {
        //加载用组织权限的组织
        long orgId = getPermissionOrg();
        // Loads the org chosen by getPermissionOrg. It becomes a single combo entry captioned
        // "number name", for example "1001 HQ". Its id is cached so initOrgComboEdit does not have
        // to recompute it. If no org matches, nothing is cached, but initOrgComboEdit is still
        // queued.
        DynamicObject userOrg = QueryServiceHelper.queryOne("bos_org", "id, name, number", new QFilter[]{new QFilter("id", "=", orgId)});
        if (userOrg != null) {
            long id = userOrg.getLong("id");
            String name = userOrg.getString("name");
            String number = userOrg.getString("number");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(String.format("%s %s", number, name)));
            item.setValue(id + "");
            List<ComboItem> list = new ArrayList<ComboItem>(10);
            list.add(item);
            ComboEdit comboEdit = this.getControl("orgcombofield");
            comboEdit.setComboItems(list);
            this.getModel().setValue("orgcombofield", orgId);
            this.getPageCache().put("orgId", orgId + "");
        }
        this.getView().addClientCallBack("initOrgComboEdit");
    }



    /**
     * Uses the cached "orgId" when loadCurrentOrgData stored one, and otherwise falls back to
     * getPermissionOrg. Permitted orgs are deduplicated by id, so if org 7 appears twice only its
     * first row becomes an item. When there are no orgs, the combo and default marker stay
     * unchanged. Otherwise the combo gets the full list, and the user's default org id is sent
     * with setDefault true.
     */
    private void initOrgComboEdit() {
        long orgId;
        String orgIdStr = this.getPageCache().get("orgId");
        if (orgIdStr == null) {
            orgId = this.getPermissionOrg();
        } else {
            orgId = Long.parseLong(orgIdStr);
        }
        DynamicObjectCollection datas = this.getUserHasPermOrgs();
        List<ComboItem> list = new ArrayList<ComboItem>(10);
        Set<Long> ids = new HashSet<Long>(10);
        //组织Id 去重，避免存在相同的key，出现无法显示数据
        datas.forEach(orgData -> {
            Long id = orgData.getLong("id");
            if (ids.contains(id)) {
                return;
            }
            String name = orgData.getString("name");
            String number = orgData.getString("number");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(String.format("%s %s", number, name)));
            item.setValue(id + "");
            list.add(item);
            ids.add(id);
        });
        if (list.size() > 0) {
            ComboEdit comboEdit = this.getControl("orgcombofield");
            comboEdit.setComboItems(list);
            this.getModel().setValue("orgcombofield", orgId);
            //当前默认的组织
            Map<String, Object> map = new HashMap<>();
            long defaultOrgId = UserServiceHelper.getUserDefaultOrgID(RequestContext.get().getCurrUserId());
            map.put("id", defaultOrgId + "");
            map.put("setDefault", true);
            setDefault(map);
        }
    }

    /**
     * Returns permitted orgs that are enabled and within the listed structure view, ordered by
     * number. If none match, it returns the user's main org if that org is enabled, and otherwise
     * an empty collection.
     */
    private DynamicObjectCollection getUserHasPermOrgs() {
        long userId = RequestContext.get().getCurrUserId();
        //加载用户的组织权限
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(userId, true);
        QFilter orgFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
        List<Long> viewList = new ArrayList<Long>(2);
        viewList.add(15L);
        QFilter viewFilter = new QFilter("structure.view", "in", viewList);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{viewFilter, orgFilter, enableFilter};
        DynamicObjectCollection datas = QueryServiceHelper.query("bos_org", "id, name, number", filters, "number asc");
        if (CollectionUtils.isEmpty(datas)) {
            //无权限组织时取用户主组织
            long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);
            datas = QueryServiceHelper.query("bos_org", "id, name, number", new QFilter[]{new QFilter("id", "=", mainOrgId), enableFilter});
        }
        return datas;
    }

    /**
     * Chooses an org in this order: the changed login org if it is enabled; the result of
     * resetHasPermLoginOrg for the context org if that result is enabled; the context org if it
     * appears in the permitted list; the first permitted org, which is the lowest number; and
     * finally 0. A disabled context org is turned into 0 before the reset call, so it can never
     * match in the list step.
     */
    private Long getPermissionOrg() {
        long userId = RequestContext.get().getCurrUserId();
        Long processChangeLoginOrg = UserHasPermOrgCache.processChangeLoginOrg(userId + "", null);//处理切换登录组织，if 切换登录组织，则处理切换登录组织，并返回处理后的组织ID
        if(processChangeLoginOrg!=null){
            if(checkOrgEnable(processChangeLoginOrg)){
                return processChangeLoginOrg;
            }
        }
        //用户登录上下文中主组织
        long orgId = RequestContext.get().getOrgId();
        boolean orgEnable = this.checkOrgEnable(orgId);
        if (!orgEnable) {
            orgId = 0;
        }
        Long hasPermLoginOrg = UserHasPermOrgCache.resetHasPermLoginOrg(userId, orgId);
        if (hasPermLoginOrg != null) {
            orgEnable = this.checkOrgEnable(hasPermLoginOrg);
            if (orgEnable) {
                return hasPermLoginOrg;
            }
        }
        DynamicObjectCollection userHasPermOrgs = this.getUserHasPermOrgs();
        if (userHasPermOrgs != null && !userHasPermOrgs.isEmpty()) {
            for (DynamicObject data : userHasPermOrgs) {
                long dbOrgId = data.getLong("id");
                if (Long.valueOf(orgId).equals(dbOrgId)) {
                    return orgId;
                }
            }
            DynamicObject data = userHasPermOrgs.get(0);
            return data.getLong("id");
        }
        return 0L;
    }

    /**
     * True only when an org with this id exists and is enabled.
     */
    private boolean checkOrgEnable(long orgId) {
        QFilter idFilter = new QFilter("id", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bos_org", new QFilter[]{idFilter, enableFilter});
    }

    /**
     * Only the org combo is handled. Its value is the org id as text; it is parsed and passed to
     * switchUserDefaultOrg, and a non-numeric value throws.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("orgcombofield".equals(name)) {
            Object orgId = this.getModel().getValue("orgcombofield");
            if (orgId != null) {
                UserServiceHelper.switchUserDefaultOrg(Long.parseLong(orgId.toString()));
            }
        }
    }

    /**
     * The user name comes from the cached user record only when that user is enabled. Otherwise
     * the username field keeps its current value.
     */
    private void setUserName() {
        String userIdStr = RequestContext.get().getUserId();
        long userId = Long.parseLong(userIdStr);
        String selectFields = "id, name";
        QFilter idFilter = new QFilter("id", "=", userId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{idFilter, enableFilter};
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, filters);
        if (userObj != null) {
            this.getModel().setValue("username", userObj.getString("name"));
        }
    }

    /**
     * 磁贴页签关闭
     */
    public void tabClose(TabCloseEvent evt) {
        // 获取关闭页签信息
        List<String> tabKeys = evt.getTabKeys();

        // Every closed key is sent back to the client as {pageId: key}, even when no server view
        // was found for it. This way the client closes all of the tabs, not just those with live
        // views.
        List<Map<String, String>> tabListClose = new ArrayList<>(10);
        for (String tabKey : tabKeys) {
            IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
            if (formView != null) {
                formView.close();
            }

            HashMap<String, String> arg = new HashMap<>();
            arg.put("pageId", tabKey);
            tabListClose.add(arg);
        }

        // 要关闭的标签返回给客户端
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow", tabListClose);
    }

    /**
     * 磁贴导航，重新打开页签
     */
    public void tabReOpen(TabOperationEvent tabReopenEvent) {
        // Reopening works only in the new portal with tile menu mode on, and only while the
        // open-page limit allows it.
        if (!this.isNewPortal() || !MenuModeFactory.tileMenuModeEnable()) {
            return;
        }
        //最多打开页面限制
        if (!limitOpenPageNumber()) {
            return;
        }
        // 获取点击的页面
        String pageId = tabReopenEvent.getTabKey();
        //打开的之前的view
        IFormView formView = (IFormView) this.getView().getViewNoPlugin(pageId);
        if (formView != null) {
            FormShowParameter formShowParameter;
            String mainPageId=this.getView().getPageId();
            String menuPageId;
            // A page id that contains the main page id is rebuilt from its part before "root" plus
            // the main page id. For example, "menuXrootM1" with main page "M1" becomes "menuXM1".
            // Sixteen random digits are then appended, so the reopened form never reuses the old
            // page id.
            if(pageId.contains(mainPageId)){
                menuPageId=pageId.substring(0,pageId.indexOf("root"))+ mainPageId;
            }else {
                menuPageId=pageId;
            }
            formShowParameter = formView.getFormShowParameter();
            formShowParameter.setPageId(menuPageId + StringUtils.randomNumber(16));
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * 限制打开页面数量100个
     */
    private boolean limitOpenPageNumber() {
        // Counts the tabap items open right now; above 100, it shows a message and refuses the
        // reopen.
        Tab tab = (Tab) this.getView().getControl("tabap");
        List<Control> items = tab.getItems();
        if (items != null && items.size() > 100) {
            this.getView().showMessage(ResManager.loadKDString("最多只能同时打开100个页面。", "TileMenuModeServiceImpl_0", "bos-portal-plugin"));
            return false;
        }
        return true;
    }

}
