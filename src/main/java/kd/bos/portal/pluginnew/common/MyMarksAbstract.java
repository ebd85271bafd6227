/*
 * Builds the panel of a user's marked (frequently used) menus, in one of two modes that the
 * subclass picks through isNewPortal. refreshMenuPanel reads the user's portal_usermarkedmenu rows
 * and drops blacklisted, unpermitted, non-runtime and missing entries. It groups the rest by app
 * in menu-tree order and hands them to the navigation menu control (new portal) or the common
 * function control (old portal), caching the grouped map in the page cache. Item clicks go through
 * gotoMenu, which opens the menu or offers to delete a stale mark. Deletions and the settings
 * dialog's close callback all end in another refresh.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CommonFunctionControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.CommonFunctionItemClickEvent;
import kd.bos.form.control.events.CommonFunctionItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalAppMetaDataUtils;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.svc.control.AppNavigationMenu;
import kd.svc.control.events.AppNavigationMenuListener;

public abstract class MyMarksAbstract extends AbstractFormPlugin implements CommonFunctionItemClickListener, AppNavigationMenuListener {

    /**
     * Font class put on the main view's menulisticon vector when a sideslippingFlex custom event
     * arrives in old-portal mode.
     */
    public static final String VECTOR_ICON_XIALA = "kdfont kdfont-xiala";
    public static final String LABEL_SETPOPULAR = "label_setpopular";
    public static final String BUTTON_ADD = "button_add";
    public static final String PANEL_ADDBUTTON = "panel_addbutton";
    public static final String PANEL_MENULIST = "panel_menulist";
    public static final String KEY_COMMONFUNC = "commonfuncap";
    /**
     * Old-portal cache key holding the JSON of app number to marked menu ids; click passes it to
     * the settings form as custom params.
     */
    public static final String PGCACHE_MARKEDAPPMENU = "pagecache_markeAppMenu";
    /**
     * New-portal cache key for the same app-to-menus JSON; it is removed whenever the user has no
     * marks left.
     */
    public static final String PGCACHE_MARKEDAPPMENU_FINAL = "pagecache_markeAppMenu_final";
    public static final String CLOSECALLBACK_SETCOMMON = "closecallback_setcommon";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    public static final String GROUP = "group";
    public static final String DELETE_COMFIRM = "delete_comfirm";
    public static final Log logger = LogFactory.getLog(MyMarksAbstract.class);

    /**
     * Created in initialize over this form's page cache, so it must not be used before initialize
     * runs; refreshMenuPanel and deleteMark depend on it.
     */
    protected PortalMenuService menuService;

    @Override
    public void initialize() {
        menuService = new PortalMenuService(this.getPageCache());
    }

    /**
     * Selects every mode branch in this class: listener registration, which control receives the
     * data, which cache key is written and whether the slide closes after an item click.
     */
    public abstract boolean isNewPortal();

    /**
     * Form id opened modally by click for editing the marks; its close callback triggers
     * refreshMenuPanel.
     */
    public abstract String getSetMarksFormId();

    /**
     * Expected as an array of arrays of cloud and app JSON objects, the shape doAppAndCloud reads;
     * null yields empty maps, so every mark's app is then skipped.
     */
    public abstract JSONArray getHasPerApps();

    /**
     * Empty hook, called after new data is created and, in new-portal mode, on the
     * afterShowSlideBill event instead of refreshMenuPanel.
     */
    public void afterCreateNewDataDo() {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each mode only wires its own controls, because the other mode's controls are not looked
        // up here.
        if(isNewPortal()){
            AppNavigationMenu appnavigationmenuap = this.getControl("appnavigationmenuap");
            appnavigationmenuap.addAppNavigationMenuListener(this);
        }else{
            this.addClickListeners(new String[] {LABEL_SETPOPULAR, BUTTON_ADD});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.afterCreateNewDataDo();
    }


    /**
     * Rebuilds the whole marks view from the database on every call; it holds no state besides the
     * page cache entry it writes or removes. Empty or null app, menu or name values are skipped
     * silently, not reported.
     */
    private void refreshMenuPanel() {
        //获取用户有权限的业务应用
        final JSONArray allApps = getHasPerApps();
        // Filled by doAppAndCloud: cloudSeqMap maps cloud id to its seq string, appMaps maps
        // permitted app id to its cloud id.
        Map<String, String> cloudSeqMap = new HashMap<>(16);
        Map<String, String> appMaps = new HashMap<>(16);
        doAppAndCloud(cloudSeqMap, appMaps, allApps);

        // 黑名单过滤
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        // The result is read only through the keys blackAppIds and blackMenus; a null or empty map
        // means nothing is blacklisted.
        Map<String, List<String>> appAndMenuBlackList = service.getBlackMenuAndApp(appMaps);
        Set<String> blackApps = new HashSet<>();
        Set<String> blackMenus = new HashSet<>();
        if(appAndMenuBlackList != null && appAndMenuBlackList.size() > 0){
            List<String> blackAppList =  appAndMenuBlackList.get("blackAppIds");
            if(blackAppList != null){
                blackApps.addAll(blackAppList);
            }
            List<String> blackMenuList =  appAndMenuBlackList.get("blackMenus");
            if(blackMenuList != null){
                blackMenus.addAll(blackMenuList);
            }
        }

        Long userId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("user", "=", userId);
        // Sorted by createtime ascending, so within one app the LinkedHashMap below keeps apps in
        // order of their first mark.
        DynamicObjectCollection userMarkedMenus = QueryServiceHelper.query("portal_usermarkedmenu", "bizapp, menu", new QFilter[]{userFilter}, "createtime asc");
        // Holds app ids, not numbers, so it is compared with appInfo.getId() further down, while
        // marks store the app number.
        Set<String> userBizApps = appMaps.keySet();
        if(!CollectionUtils.isEmpty(userMarkedMenus)){
            //按应用分组
            Map<String, Set<String>> appMenuMap = new LinkedHashMap<>();
            //总的应用ID集合
            Set<String> appIds = new HashSet<>();
            for(DynamicObject userMarkedMenuInfo : userMarkedMenus){
                String appNum = userMarkedMenuInfo.getString("bizapp");
                if(StringUtils.isEmpty(appNum)){
                    continue;
                }
                if(blackApps.contains(appNum)){
                    continue;
                }

                // A failing lookup is only logged; the mark is then still grouped, and the second
                // loop drops the app when appInfo is null.
                try{
                    AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
                    if(blackApps.contains(appInfo.getId())){
                        continue;
                    }
                    appIds.add(appInfo.getId());
                }catch (Exception e){
                    logger.info("编码为 " + appNum + " 的应用查询失败",e);
                }

                String menuId = userMarkedMenuInfo.getString("menu");
                if(StringUtils.isEmpty(menuId)){
                    continue;
                }
                if(blackMenus.contains(menuId)){
                    continue;
                }
                // A Set per app, so a menu marked twice for the same app collapses to one entry.
                appMenuMap.computeIfAbsent(appNum, k->new HashSet<>()).add(menuId);
            }

            // Maps app id to menu ids the user may not see; these ids are stripped from the
            // per-app sets below, and that also changes what later gets cached.
            Map<String, Set<String>> userNoPermMenus = menuService.getHideMenuByAppIdsWithoutPerm(userId, appIds);
            List<Map<String, Object>> data = new ArrayList<>(appMenuMap.size());
            Iterator<Map.Entry<String, Set<String>>> it = appMenuMap.entrySet().iterator();
            //保存已删除的菜单id，删除用户标记的已删除的菜单
            List<String> errorMenuIdList = new ArrayList<>(0);
            while (it.hasNext()){
                Map.Entry<String, Set<String>> entry = it.next();
                String appNum = entry.getKey();
                AppInfo appInfo = null;
                try{
                    appInfo = AppMetadataCache.getAppInfo(appNum);
                }catch (Exception e){
                    logger.info("编码为 " + appNum + " 的应用查询失败",e);
                }
                if(appInfo == null){
                    continue;
                }
                // Apps outside the permitted list are skipped but kept in appMenuMap, so they
                // still appear in the cached map, unlike non-runtime apps, which are removed.
                if(!userBizApps.contains(appInfo.getId())){
                    continue;
                }

                // it.remove is used rather than appMenuMap.remove, because removing through the
                // map while iterating would break the iterator.
                if(!appInfo.isRealRuntime()){
                    Set<String> menuIdList = appMenuMap.get(entry.getKey());
                    errorMenuIdList.addAll(menuIdList);
                    it.remove();
                    continue;
                }

                String appName = appInfo.getName() == null ? null : appInfo.getName().toString();
                if(StringUtils.isEmpty(appName)){
                    continue;
                }

                Short seq = appInfo.getSeq();
                if(seq == null){
                    seq = 0;
                }
                // appSeq and cloudSeq are stored as strings and parsed back to integers by the
                // final sort; a missing value becomes "0".
                String appSeq = seq.intValue() + "";
                String cloudSeq = cloudSeqMap.get(appInfo.getCloudId());
                if(StringUtils.isEmpty(cloudSeq)){
                    cloudSeq = "0";
                }
                Map<String, String> appMap = new HashMap<>(0);
                appMap.put("id", appNum);
                appMap.put("caption", appName);
                appMap.put("appSeq", appSeq);
                appMap.put("cloudSeq", cloudSeq);
                //查询应用下的菜单
                Set<String> appNums = new HashSet<>();
                appNums.add(appInfo.getNumber());
                // Looked up for this single app number; the per-app lists are flattened into one
                // list because only the app's menus as a whole matter here.
                Map<String, List<AppMenuInfo>> allMenuByAppIds = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appNums);
                if (allMenuByAppIds == null || allMenuByAppIds.isEmpty()){
                    continue;
                }
                List<AppMenuInfo> menusInfos = allMenuByAppIds.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                Set<String> appMenuIdlist = menusInfos.stream().map(AppMenuInfo::getId).collect(Collectors.toSet());
                Set<String> menuIdList = appMenuMap.get(entry.getKey());
                //用户无权菜单剔除
                Collection<String> noPermMenus = userNoPermMenus.get(appInfo.getId());
                if(!CollectionUtils.isEmpty(noPermMenus)){
                    // Changes the set held in appMenuMap itself, so unpermitted menus are neither
                    // shown nor written to the page cache.
                    menuIdList.removeAll(noPermMenus);
                }
                //不存在的菜单id
                List<String> errorMenuIdList0 = menuIdList.stream().filter(menuId->!appMenuIdlist.contains(menuId)).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(errorMenuIdList0)){
                    errorMenuIdList.addAll(errorMenuIdList0);
                }
                // Groups menus by parent id to walk the tree. A parent id that is not itself a
                // menu id of this app marks its children as root-level menus.
                Map<String, List<AppMenuInfo>> parentIdMap = menusInfos.stream().collect(Collectors.groupingBy(AppMenuInfo::getParentId));

                //根节点id
                Set<String> parentMenuIds = parentIdMap.keySet().stream().filter(parentMenuId -> !appMenuIdlist.contains(parentMenuId)).collect(Collectors.toSet());
                List<AppMenuInfo> rootMenuList = menusInfos.stream().filter(menuInfo -> parentMenuIds.contains(menuInfo.getParentId())).collect(Collectors.toList());

                List<AppMenuInfo> sortMenusInfos = new ArrayList<>(menusInfos.size());
                //菜单排序
                this.appMenuSort(rootMenuList, parentIdMap, sortMenusInfos);

                List<Map<String, String>> menuList = new ArrayList<>(menuIdList.size());
                for(AppMenuInfo menuInfo : sortMenusInfos){
                    if(!menuIdList.contains(menuInfo.getId())){
                        continue;
                    }
                    String menuName = menuInfo.getName() == null ? null : menuInfo.getName().toString();
                    if(StringUtils.isEmpty(menuName)){
                        continue;
                    }
                    Map<String, String> menuMap = new HashMap<>(0);
                    menuMap.put("id", menuInfo.getId());
                    // Only the old-portal common function control gets a caption key; both modes
                    // get name, appId and cloudId.
                    if(!isNewPortal()){
                    	menuMap.put("caption", menuName);
                    }
                    menuMap.put("appId", appInfo.getId());
                    menuMap.put("cloudId", appInfo.getCloudId());
                    menuMap.put("name", menuName);
                    menuList.add(menuMap);
                }
                if(menuList.isEmpty()){
                    continue;
                }
                Map<String, Object> groupMap = new HashMap<>(0);
                groupMap.put(GROUP, appMap);
                groupMap.put("items", menuList);
                data.add(groupMap);
            }
            //排序
            data.sort(Comparator.comparing((Map<String, ?> map) -> Integer.valueOf((String) ((Map<String, ?>) map.get(GROUP)).get("cloudSeq")))
                    .thenComparing((Map<String, ?> map) -> Integer.valueOf((String) ((Map<String, ?>) map.get(GROUP)).get("appSeq"))));
        	if(isNewPortal()) {
        		if(!appMenuMap.isEmpty()) {
                    // The filtered appMenuMap, not the display data, is cached; it can hold apps
                    // that produced no visible group.
                    this.getPageCache().put(PGCACHE_MARKEDAPPMENU_FINAL, SerializationUtils.toJsonString(appMenuMap));
                }else {
                    this.getPageCache().remove(PGCACHE_MARKEDAPPMENU_FINAL);
                }
                Iterator<Map<String, Object>> iterator = data.iterator();
                List<Map<String, Object>> result = new ArrayList<>();
                while (iterator.hasNext()) {
                   Map<String, Object> map =  iterator.next();
                   // The new-portal control takes one flat list, so the app grouping is dropped
                   // after sorting and the items keep group-then-tree order.
                   List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("items");
                   result.addAll(items);
                }
                AppNavigationMenu appnavigationmenuap = this.getControl("appnavigationmenuap");
                appnavigationmenuap.setFavoriteData(result);
             } else {
            	 // The add-button panel is shown only when no marks remain; otherwise the
            	 // set-popular label and common function control are shown instead.
            	 if(!appMenuMap.isEmpty()) {
                     this.getView().setVisible(Boolean.FALSE, new String[]{ PANEL_ADDBUTTON });
                     this.getView().setVisible(Boolean.TRUE, new String[]{ LABEL_SETPOPULAR, KEY_COMMONFUNC });
                     this.getPageCache().put(PGCACHE_MARKEDAPPMENU, SerializationUtils.toJsonString(appMenuMap));
                 }else {
                     this.getView().setVisible(Boolean.TRUE, new String[]{ PANEL_ADDBUTTON });
                     this.getView().setVisible(Boolean.FALSE, new String[]{ LABEL_SETPOPULAR, KEY_COMMONFUNC });
                     this.getPageCache().remove(PGCACHE_MARKEDAPPMENU);
                 }
                 // Pushes the grouped data to the client-side control; onGetControl gives that
                 // control its server-side item click listener.
                 ClientViewProxy proxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
                 proxy.invokeControlMethod(KEY_COMMONFUNC, "loadCommonFunctionData", new Object[]{data});
        	 }
            // Runs after the view is updated, so the stale marks are already hidden before they
            // are deleted for this user only.
            if(!errorMenuIdList.isEmpty()){
                logger.info(String.format("entityName:%s,删除用户ID:%s,菜单ID:%s的数据", "portal_usermarkedmenu", userId, String.join(",", errorMenuIdList)));
                DeleteServiceHelper.delete("portal_usermarkedmenu", new QFilter[]{ new QFilter("user", "=", userId),
                        new QFilter("menu", "in", errorMenuIdList)});
            }
        }else {
        	// No marks at all: new portal clears the favorites, old portal falls back to the
        	// add-button panel.
        	if(isNewPortal()) {
        		this.sendNoAppAction();
        	}else {
        		this.getView().setVisible(Boolean.TRUE, new String[]{ PANEL_ADDBUTTON });
                this.getView().setVisible(Boolean.FALSE, new String[]{ LABEL_SETPOPULAR, KEY_COMMONFUNC });
                this.getPageCache().remove(PGCACHE_MARKEDAPPMENU);
        	}
        }
    }

    /**
     * Splits each inner array into clouds and apps: an object whose iscloud value is null counts
     * as an app. Example: [{id:c1,iscloud:true,seq:"3"},{id:a1,cloudid:c1}] gives cloudSeqMap
     * c1→"3" and appMaps a1→c1.
     */
    private void doAppAndCloud(Map<String, String> cloudSeqMap, Map<String, String> appMaps,
                               final JSONArray allApps) {
        if(allApps == null) {
            return;
        }
        Iterator iterAllApp = allApps.iterator();
        JSONArray cloudAndApp;
        while (iterAllApp.hasNext()){
            cloudAndApp = (JSONArray)iterAllApp.next();
            JSONObject cloudOrApp;
            Iterator iterCloudAndApp = cloudAndApp.iterator();

            while (iterCloudAndApp.hasNext()){
                cloudOrApp = (JSONObject)iterCloudAndApp.next();
                if (cloudOrApp.get("iscloud") == null) {
                    String appId = cloudOrApp.getString("id");
                    String cloudid = cloudOrApp.getString("cloudid");
                    appMaps.put(appId, cloudid);
                    continue;
                }

                cloudSeqMap.put(cloudOrApp.getString("id"), cloudOrApp.getString("seq"));
            }

            // Inner arrays with exactly one element are removed from the array passed in, so the
            // caller's allApps is changed by this call.
            if(cloudAndApp.size()==1) {
                iterAllApp.remove();
            }
        }
    }
  
  
  /**
   * Clears both the cached new-portal map and the favorites shown in the navigation control.
   */
  public void sendNoAppAction() {
          this.getPageCache().remove(PGCACHE_MARKEDAPPMENU_FINAL);
  		AppNavigationMenu appnavigationmenuap = this.getControl("appnavigationmenuap");
  		appnavigationmenuap.setFavoriteData(new ArrayList<>());
  }

    /**
     * Preorder depth-first walk: each menu is appended before its children, and the children are
     * sorted by seq first. Example: root A with children B(seq 2) and C(seq 1) yields A, C, then
     * C's subtree, then B.
     */
    private void appMenuSort(List<AppMenuInfo> menus, Map<String, List<AppMenuInfo>> parentIdMap, List<AppMenuInfo> sortMenuInfos) {
        menus.forEach(menu -> {
            sortMenuInfos.add(menu);
            List<AppMenuInfo> childMenus = parentIdMap.get(menu.getId());
            if(CollectionUtils.isEmpty(childMenus)){
                return;
            }
            // Sorts the list stored in parentIdMap in place; each list is reached once from its
            // own parent.
            childMenus.sort(Comparator.comparing(AppMenuInfo::getSeq));
            appMenuSort(childMenus, parentIdMap, sortMenuInfos);
        });
    }

    /**
     * Handles the set-popular label and add button, which get click listeners only in old-portal
     * mode.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();

        if (BUTTON_ADD.equals(key) || LABEL_SETPOPULAR.equals(key)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(getSetMarksFormId());

            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            param.setOpenStyle(openStyle);

            param.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_SETCOMMON));

            // 将已标记了的appmenu数据传入设置常用功能页
            String jsonStr = this.getPageCache().get(PGCACHE_MARKEDAPPMENU);
            if (StringUtils.isNotEmpty(jsonStr)) {
                Map<String, Object> appMenuMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
                param.setCustomParams(appMenuMap);
            }
            this.getView().showForm(param);
        }
    }

    /**
     * Refreshes only for the settings dialog callback, regardless of how the dialog was closed.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSECALLBACK_SETCOMMON.equals(actionId)) {
            refreshMenuPanel();
        }
    }

    /**
     * afterShowSlideBill is raised when the slide panel appears; the old portal rebuilds the marks
     * then, and the new portal delegates to the subclass hook.
     */
    public void customEvent(CustomEventArgs e) {
        if ("afterShowSlideBill".equals(e.getKey())) {
        	if(isNewPortal()) {
        		 this.afterCreateNewDataDo();
         	}else {
         		refreshMenuPanel();
         	}
        }
        
        // Updates a control on the main view, not this view, so the main view's pending actions
        // must be sent explicitly.
        if (!isNewPortal() && "sideslippingFlex".equals(e.getKey())) {
            Vector vector= this.getView().getMainView().getControl("menulisticon");
            vector.setFontClass(VECTOR_ICON_XIALA);
            this.getView().sendFormAction(this.getView().getMainView());
        }
    }

    /**
     * Supplies a CommonFunctionControl for KEY_COMMONFUNC with this plugin as listener, so its
     * clicks reach itemClick.
     */
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.equals(KEY_COMMONFUNC)) {
            CommonFunctionControl ctrl = new CommonFunctionControl();
            ctrl.setKey(key);
            ctrl.setView(this.getView());
            ctrl.addItemClickListener(this);
            e.setControl(ctrl);
        }
    }

    /**
     * groupId carries the app number and itemId the menu id, matching the id keys written into the
     * group and item maps in refreshMenuPanel.
     */
    public void itemClick(CommonFunctionItemClickEvent evt) {
        Map<String, Object> params = evt.getParams();
        String appNum = params.get("groupId") == null ? null : params.get("groupId").toString();
        String menuId = params.get("itemId") == null ? null : params.get("itemId").toString();
        if (StringUtils.isNotEmpty(appNum) && StringUtils.isNotEmpty(menuId)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
            if(appInfo== null) {
                return;
            }
            String appId = appInfo.getId();
            if(StringUtils.isEmpty(appId)) {
                return;
            }
            gotoMenu(menuId, appId);
            if(!isNewPortal()) {
                // In old-portal mode the marks slide is closed after navigating.
                closeSlide("portal_usermarkedmenulist");
            }
        }
    }

    /**
     * Expects an app id; it is turned into the app number because the metadata cache is keyed by
     * number.
     */
    public void gotoMenu(String menuId, String appId) {
        String bizAppId = AppMetadataCache.getAppNumberById(appId);
        AppInfo app = AppMetadataCache.getAppInfo(bizAppId);
        if (app == null) {
            this.getView().getMainView().showTipNotification(ResManager.loadKDString("没有对应的应用",
                    "PortalMenuListPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
        }
        // If the menu is absent from the cache, the app's published menus are searched by id
        // before giving up.
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(bizAppId, menuId);
        if (menu == null) {
            List<AppMenuInfo> extMenus = PortalAppMetaDataUtils.getPublishedMenus(app.getAppId());
            if(extMenus == null || extMenus.size() <= 0){
                this.getView().getMainView().showTipNotification(ResManager.loadKDString("没有对应的菜单",
                        "PortalMenuListPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
            menu = extMenus.stream().filter(extMenu -> menuId.equals(extMenu.getId())).findFirst().orElse(null);
            if (menu == null) {
                this.getView().getMainView().showTipNotification(ResManager.loadKDString("没有对应的菜单",
                        "PortalMenuListPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
        }
        //添加对应用首页的容错处理
        String appHomeNum = app.getHomeNum();
        String menuFormId = menu.getFormId();
        // A blank app home number or an empty form id on the menu counts as an invalid form; the
        // user is asked to delete the mark, with menuId passed as the custom value that
        // confirmCallBack reads.
        if (StringUtils.isBlank(appHomeNum) || StringUtils.isEmpty(menuFormId)) {
            this.getView().showConfirm(ResManager.loadKDString("表单已失效，确认删除？",
                  "PortalMenuListPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]), null, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener(DELETE_COMFIRM, this),null,
               menuId);
            return;
        } else {
           FormConfig formConfig = null;
           try {
              formConfig = FormMetadataCache.getFormConfig(menuFormId);
           } catch (Exception e) {
              logger.info("getFormConfig", e);
           }
           // A failing form config lookup is logged and then handled like a missing config.
           if (formConfig == null) {
              this.getView().showConfirm(ResManager.loadKDString("表单已失效，确认删除？",
                    "PortalMenuListPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]), null, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener(DELETE_COMFIRM, this),null,
                   menuId);
              return;
           }
        }

        // Opens the menu in the main view; the main view's actions are sent explicitly because
        // this plugin's view is a different one.
        OpenPageUtils.openPublishedMenu(this.getView().getMainView(), menuId, appId, null);
        this.getView().sendFormAction(this.getView().getMainView());
    }


    /**
     * Closes the slide for bos_portal_myapp_new; itemClick closes a different form id.
     */
    public void closeSlide() {
        closeSlide("bos_portal_myapp_new");
    }
    /**
     * Queues a showSlideBill client action with show false; nothing is sent until the response is
     * returned.
     */
    private void closeSlide(String formId) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String,Object> map = new HashMap<>(2);
        map.put("formId",formId);
        map.put("show", false);
        proxy.addAction("showSlideBill", map);
    }

    /**
     * Only a Yes on DELETE_COMFIRM acts; it deletes the current user's marks for that menu across
     * all apps, then rebuilds the panel.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);

        String callBackId = mbce.getCallBackId();
        // Holds the menu id that gotoMenu passed to showConfirm.
        String menuValue = mbce.getCustomVaule();

        if (callBackId.equals(DELETE_COMFIRM) && mbce.getResult() == MessageBoxResult.Yes) {
           Long userId = RequestContext.get().getCurrUserId();
           QFilter userFilter = new QFilter("user", "=", userId);
           QFilter menuFilter = new QFilter("menu", "=", menuValue);
           DeleteServiceHelper.delete("portal_usermarkedmenu", new QFilter[]{ userFilter, menuFilter });
            refreshMenuPanel();
        }
    }

    /**
     * Reads the same id and appId keys that refreshMenuPanel puts in each menu item; appId is only
     * checked for emptiness and is not passed to the delete.
     */
    public void deleteMark(Map<String, Object> arg) {
        String menuId = arg.get("id") == null ? "" : arg.get("id").toString();
        String appId = arg.get("appId") == null ? "" : arg.get("appId").toString();

        if (StringUtils.isEmpty(menuId) || StringUtils.isEmpty(appId)) {
            this.getView()
                    .getMainView()
                    .showTipNotification(ResManager.loadKDString("请求参数为空。",
                            "MyMarksAbstract_0", BOS_PORTAL_PLUGIN, new Object[0]));
        } else {
            Long userId = RequestContext.get().getCurrUserId();
            // Errors from the delete or the refresh are only logged, so the user sees no message
            // and the panel may not be refreshed.
            try {
                menuService.deleteMarkMenu(userId, menuId);
                refreshMenuPanel();
            } catch (Exception e) {
                logger.info("设置常用功能菜单异常", e);
            }
            return;
        }
    }
}
