/*
 * Runs a portal grid card that lists quick-launch entries, each either a published app menu or a
 * custom link. refreshCard reads the per-entry settings from the card's stored config JSON. It
 * drops entries whose app is disabled, whose app does not match the user's types, or whose menu is
 * hidden, then turns the rest into QuickLaunchCardInfo items sorted by index. It pushes those
 * items to the "quicklaunch" custom control and keeps them as JSON under the page-cache key
 * nodeData. Client events (click, delete, add, drop) read that cached list and the stored config
 * map and rewrite both in step. Adding goes through a modal config form whose result comes back in
 * closedCallBack; outside design mode a save prompt follows, and its answer is handled in
 * confirmCallBack.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.druid.support.json.JSONUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.dto.QuickLaunchCardInfo;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalAppMetaDataUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 快速访问卡片
 *
 */
public class QuickLaunchPlugin extends GridCardPlugin {

    private static Log logger = LogFactory.getLog(QuickLaunchPlugin.class);
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    public static final String CACHE_ADDEDMENU = "pageCache_addedMenu";
    public static final String CACHE_LASTADDMENU = "pageCache_lastAddMenu";

    public static final String NETADRESS = "netadress";
    public static final String MAX_COUNT = "maxCount";
    /**
     * Key in the card info map whose value is the JSON object of all entries, keyed by entry id
     * (the menu id, or the generated id of a link).
     */
    public static final String CONFIG = "config";
    public static final String CENTER = "center";

    /**
     * Page-cache key for the JSON list of entries as last displayed. refreshCard writes it;
     * clickNode, deleteNode, showEditForm and the add/delete paths read and rewrite it instead of
     * rebuilding from config.
     */
    public static final String NODE_DATA = "nodeData";
    /**
     * Custom-parameter name under which showEditForm hands the full card config map to the config
     * form.
     */
    public static final String HAS_SEL_MENUINFO = "hasSelMenuInfo";
    /**
     * Callback id for the two-way scheme prompt on a non-system scheme: Yes overwrites the current
     * scheme, No saves a personal scheme.
     */
    public static final String CONFIRMCALLBACK_DEFAULT_OR_CUSTOM = "confirmcallback_default_or_custom";

    /**
     * Callback id for the same prompt on a system scheme, where Yes disables the user's current
     * schemes of that type and saves a new one.
     */
    private static final String CONFIRMCALLBACKID_SYSSCHEME_OR_NEWCUSTOM = "confirm_sysschemeOrNewCustom";
    /**
     * Parent page-cache key holding the JSON list of hidden menu ids, filled on first use by
     * getHideMenu.
     */
    private static final String HIDEMENUS = "hideMenus";
    /**
     * Built in initialize over this card's page cache; refreshCard asks it for menus hidden per
     * app by extensions.
     */
    private PortalMenuService menuService;

    /**
     * Replaces the inherited default title fields with the localized quick-launch title, in both
     * plain and map-entry form. It then creates menuService, which refreshCard depends on, so this
     * must run before any refresh.
     */
    @Override
    public void initialize() {
        super.initialize();
        lstrDefaultTitle = ResManager.getLocaleString("快速发起", "QuickLaunchPlugin_5",
                BOS_PORTAL_PLUGIN);
        TITLE_DEFAULT = lstrDefaultTitle.getLocaleValue();
        TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString(lstrDefaultTitle);
        menuService = new PortalMenuService(getPageCache());
    }

    /**
     * Looks up the portal main page hosting this card through the parent page id, taking its view
     * without plugins. The save paths use that view for its model and layout and to queue client
     * callbacks.
     */
    private IFormView getCardParentView() {
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        return getView().getViewNoPlugin(parentPageId);
    }

    /**
     * Handles the answers to prompts raised by confirmSave. The layout and scheme values are read
     * once from the parent page cache and shared by every branch. An unknown callback id, or any
     * other result, does nothing beyond the superclass call.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        IFormView parentView = getCardParentView();
        CardUtils cardUtils = new CardUtils(parentView, getParentPageCache(), parentView.getModel(), logger);

        String layout = CardUtils.getNewLayoutInMainpageCache(parentView);
        String curSchemeType = getParentPageCache().get("pgCache_currentSchemeType");
        String curSchemeId = getParentPageCache().get("pgCache_currentScheme");

        boolean saveCur = CONFIRMCALLBACK_DEFAULT_OR_CUSTOM.equals(callBackId);
        boolean saveSys = CONFIRMCALLBACKID_SYSSCHEME_OR_NEWCUSTOM.equals(callBackId);
        if (saveCur || saveSys) {

            switch (result) {
                case Yes:
                    if (saveSys) {

                        // Every scheme returned for the current type and user is set to enable=0
                        // and persisted before the layout is saved with a null scheme id.
                        List<DynamicObject> schemeDatas = CardUtils.getCurrentUserScheme(SchemeType.getSchemeType(curSchemeType), parentView);
                        schemeDatas.forEach(scheme -> scheme.set("enable", 0));
                        SaveServiceHelper.update(schemeDatas.toArray(new DynamicObject[0]));
                        cardUtils.saveMainPageInfo(SchemeType.getSchemeType(curSchemeType), layout, getAllCardConfigMap(), null, null);
                        parentView.addClientCallBack("refreshSchemeList");
                        // Sends the parent view's pending actions, including the refreshSchemeList
                        // callback queued just above, to the client through this card's view.
                        getView().sendFormAction(parentView);
                    } else {
                        // Overwrites the current scheme; Long.parseLong throws
                        // NumberFormatException if the cached scheme id is missing or not numeric.
                        cardUtils.saveMainPageInfo(SchemeType.getSchemeType(curSchemeType), layout, getAllCardConfigMap(), Long.parseLong(curSchemeId), null);
                    }
                    break;
                case No:
                    // The personal scheme is only saved when the current scheme permits
                    // customizing; otherwise choosing No has no effect.
                    if (CardUtils.checkCurSchemeCustomable(curSchemeId, getView())) {
                        cardUtils.saveMainPageInfo(SchemeType.UserScheme, layout, getAllCardConfigMap(), null, null);
                        parentView.addClientCallBack("refreshSchemeList");
                        getView().sendFormAction(parentView);
                    }
                    break;
                case Cancel:
                    // Cancel saves nothing and only calls triggerContainer on the parent's grid
                    // container, then flushes the parent's actions to the client.
                    GridContainer container = ((GridContainer) parentView.getControl("gridcontainerap"));
                    container.triggerContainer();
                    getView().sendFormAction(parentView);
                    break;
                default:
                    break;
            }
        } else if ("confirmcallbackid_modify_custom".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                saveScheme(SchemeType.UserScheme, null);

                parentView.addClientCallBack("refreshSchemeList");
                getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Converts one stored entry map into a display item, or returns null if it cannot. A menu
     * entry needs its metadata in appMenuInfoMap, while a link entry needs none. An unknown launch
     * type yields null. The caller's map is changed in place when a menu id matches only in upper
     * case, or when a link gets a generated id.
     */
    private QuickLaunchCardInfo transToLaunchInfo(Map<String, String> launchInfo, Map<String, AppMenuInfo> appMenuInfoMap) {
        QuickLaunchCardInfo cardInfo = null;
        String launchType = launchInfo.get("launchType");
        if ("launchType_menu".equalsIgnoreCase(launchType)) {
            if (CollectionUtils.isEmpty(appMenuInfoMap)) {
                return null;
            }
            String menuId = launchInfo.get("cache_sel_menuId");
            AppMenuInfo appMenuInfo = appMenuInfoMap.get(menuId);
            // If the exact id misses, the lookup is retried with the uppercased id. On a hit, the
            // entry map keeps the uppercased id, while the item below is still built with the id
            // as stored.
            if (appMenuInfo == null) {
                //适应大小写混合的情况
                String upperMenuId = menuId.toUpperCase();
                appMenuInfo = appMenuInfoMap.get(menuId.toUpperCase());
                if (appMenuInfo != null) {
                    launchInfo.put("cache_sel_menuId", upperMenuId);
                }
            }
            if (appMenuInfo == null) {
                return null;
            }
            String appId = launchInfo.get("cache_sel_appId");
            String menuName = appMenuInfo.getName().getLocaleValue();
            String iconUrl = appMenuInfo.getShortcutIcon();
            // A missing description becomes an empty string rather than null.
            String desc = appMenuInfo.getDescription() == null ? "" : appMenuInfo.getDescription().getLocaleValue();
            cardInfo = new QuickLaunchCardInfo(menuId, menuName, desc, iconUrl);
            cardInfo.setAppId(appId);
            cardInfo.setLaunchType("launchType_menu");
        } else if ("launchType_link".equalsIgnoreCase(launchType)) {
            // The link title may be a localized JSON string; getLocalValue resolves it to the
            // current locale or returns the raw text.
            String title = getLocalValue(launchInfo.get("cache_linkTitle"));
            String iconUrl = launchInfo.get("cache_linkIcon");
            String menuId = launchInfo.get("cache_sel_menuId");
            if (StringUtils.isBlank(menuId)) {
                // Links saved without an id get "LINK_" plus a generated id. Writing it back
                // matters because addNodeData keys the saved config by the item id and serializes
                // this same map.
                menuId = "LINK_" + ID.genStringId();
                launchInfo.put("cache_sel_menuId", menuId);
            }
            cardInfo = new QuickLaunchCardInfo(menuId, title, "", iconUrl);
            cardInfo.setLaunchType("launchType_link");
            cardInfo.setLinkUrl(launchInfo.get("cache_linkUrl"));
        }

        if (cardInfo == null) {
            return null;
        }
        //排序
        String index = launchInfo.get("index");
        // The index stays a string here; refreshCard later parses it as an int for sorting, so
        // stored indexes must be numeric.
        if (StringUtils.isNotBlank(index)) {
            cardInfo.setIndex(index);
        }

        //处理下默认图标
        String iconUrl = cardInfo.getIconUrl();
        // Example: a blank icon becomes the default icon path, "/img/a.png" becomes "./img/a.png",
        // and any other value is kept as is.
        if (StringUtils.isBlank(iconUrl)) {
            cardInfo.setIconUrl("./icons/pc/entrance/default_48_48.png");
        } else if (iconUrl.startsWith("/")) {
            iconUrl = "." + iconUrl;
            cardInfo.setIconUrl(iconUrl);
        }
        return cardInfo;
    }

    /**
     * Merges new entries (id to entry JSON) into the stored config, replacing any entry with the
     * same id. It re-serializes the whole map under CONFIG and writes it back through
     * updateAllConfigMap. A null or empty argument changes nothing.
     */
    private void addCardInfoConfig(Map<String, String> newConfig) {
        if (CollectionUtils.isEmpty(newConfig)) {
            return;
        }

        //1. 获取原配置
        Map<String, String> cardInfo = getAllConfigMap();
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
        if (configMap == null) {
            configMap = new LinkedHashMap<>(0);
        }
        configMap.putAll(newConfig);
        String config = SerializationUtils.toJsonString(configMap);
        cardInfo.put(CONFIG, config);
        updateAllConfigMap(cardInfo);
    }

    /**
     * Decides how edits are persisted once the config form closes. Any scheme type other than
     * system default or group is saved straight away as a user scheme. For those two types, the
     * user's permission, ownership and the scheme's edit flag pick between a three-button prompt,
     * an OK/Cancel prompt, a direct save, or a tip.
     */
    private void confirmSave() {
        String curSchemeType = getParentPageCache().get("pgCache_currentSchemeType");
        if (!SchemeType.SysDefScheme.getValue().equals(curSchemeType)
                && !SchemeType.GroupScheme.getValue().equals(curSchemeType)) {
            saveScheme(SchemeType.UserScheme, null);
        } else {
            String curSchemeId = getParentPageCache().get("pgCache_currentScheme");
            Long schemeId = null;
            // schemeId stays null when no current scheme is cached. The permission checks then
            // receive null, and checkIsSysScheme returns false.
            if (curSchemeId != null) {
                schemeId = Long.parseLong(curSchemeId);
            }
            Long userId = RequestContext.get().getCurrUserId();

            // 方案管理权限判断
            boolean hasModifyPerm = CardUtils.checkHasModifySchemeRight(userId);
            // 方案拥有者判断
            boolean isOwner = CardUtils.checkCurSchemeOwner(userId, schemeId);
            // 是否禁止修改判断
            boolean isEdit = CardUtils.checkCurSchemeIsEdit(schemeId);

            // 方案拥有者、有方案管理权限且允许编辑、或分组方案下的外部管理员，可选择保存到当前方案或个性化方案
            if (isOwner || (hasModifyPerm && isEdit) || (SchemeType.GroupScheme.getValue().equals(curSchemeType) && CardUtils.isOutAdmin())) {

                Map<Integer, String> btnNameMaps = new HashMap<>(16);
                // Button labels are keyed by MessageBoxResult value; the Yes label is replaced
                // below depending on whether the scheme is a system scheme.
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前方案", "QuickLaunchPlugin_0", QuickLaunchPlugin.BOS_PORTAL_PLUGIN));
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("个性化方案", "QuickLaunchPlugin_1", QuickLaunchPlugin.BOS_PORTAL_PLUGIN));
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "QuickLaunchPlugin_2", QuickLaunchPlugin.BOS_PORTAL_PLUGIN));
                MessageBoxOptions options = MessageBoxOptions.YesNoCancel;

                boolean isSysScheme = checkIsSysScheme(schemeId);
                if (isSysScheme) {
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), SchemeType.SysDefScheme.getName());
                    String msg = ResManager.loadKDString("请选择保存为个性方案或全局方案，如保存为新的全局方案，原有的全局方案将被禁用。", "GridContainerPlugin_32", QuickLaunchPlugin.BOS_PORTAL_PLUGIN);
                    getView().showConfirm(msg, "", options, ConfirmTypes.Save, new ConfirmCallBackListener(CONFIRMCALLBACKID_SYSSCHEME_OR_NEWCUSTOM, this), btnNameMaps);
                } else {
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前方案", "GridContainerPlugin_4", QuickLaunchPlugin.BOS_PORTAL_PLUGIN));
                    String msg = ResManager.loadKDString("保存当前方案还是另存为个性化方案？", "QuickLaunchPlugin_3", QuickLaunchPlugin.BOS_PORTAL_PLUGIN);
                    getView().showConfirm(msg, "", options, ConfirmTypes.Save, new ConfirmCallBackListener(CONFIRMCALLBACK_DEFAULT_OR_CUSTOM, this), btnNameMaps);
                }
            } else if (!hasModifyPerm && isEdit) {
                // 无方案管理权限但方案允许编辑，确认后保存为个性方案
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "GridContainerPlugin_12", QuickLaunchPlugin.BOS_PORTAL_PLUGIN));
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", QuickLaunchPlugin.BOS_PORTAL_PLUGIN));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("保存方案将替换已有的个性方案，是否确认保存？", "GridContainerPlugin_13", QuickLaunchPlugin.BOS_PORTAL_PLUGIN);
                getView().showConfirm(msg, "", options, ConfirmTypes.Save, new ConfirmCallBackListener("confirmcallbackid_modify_custom", this), btnNameMaps);
            } else if (hasModifyPerm) {
                saveScheme(SchemeType.getSchemeType(curSchemeType), schemeId);
            } else {
                getView().showTipNotification(ResManager.loadKDString("无首页方案权限，无法调整布局。", "GridContainerPlugin_28", QuickLaunchPlugin.BOS_PORTAL_PLUGIN));
            }
        }
    }

    /**
     * Saves the parent page's current layout together with all card configs under the given type.
     * Callers pass null for personal-scheme saves and the current id when overwriting.
     */
    private void saveScheme(SchemeType schemeType, Long curSchemeId) {
        IFormView parentView = getCardParentView();
        CardUtils cardUtils = new CardUtils(parentView, getParentPageCache(), parentView.getModel(), logger);
        String layout = CardUtils.getNewLayoutInMainpageCache(parentView);

        cardUtils.saveMainPageInfo(schemeType, layout, getAllCardConfigMap(), curSchemeId, null);
    }

    /**
     * Accepts a Map, which is serialized to JSON first, or any other object via toString. It tries
     * to read the text as a LocaleString and returns its current-locale value. If parsing throws,
     * the raw text is returned; a null input returns null.
     */
    private String getLocalValue(Object name) {
        if (name == null) {
            return null;
        }

        String localName;
        if (name instanceof Map) {
            localName = JSONUtils.toJSONString(name);
        } else {
            localName = name.toString();
        }

        try {
            LocaleString localeString = SerializationUtils.fromJsonString(localName, LocaleString.class);
            localName = localeString.getLocaleValue();
        } catch (Exception e) {
            // 不是多语言JSON时按原值返回
        }
        return localName;
    }

    /**
     * 获取系统参数中的隐藏菜单
     */
    private List<String> getHideMenu() {
        // The list is cached in the parent page cache after the first CardUtils.getHideMenus call,
        // so later refreshes reuse it. Any exception, including a bad cached JSON, yields an empty
        // list, which hides nothing.
        String hideMenuStr = getParentPageCache().get(HIDEMENUS);
        List<String> hideMenus;
        try {
            if (hideMenuStr != null) {
                hideMenus = SerializationUtils.fromJsonString(hideMenuStr, List.class);
            } else {
                hideMenus = CardUtils.getHideMenus();
                getParentPageCache().put(HIDEMENUS, SerializationUtils.toJsonString(hideMenus));
            }
        } catch (Exception e) {
            // 获取系统参数隐藏菜单异常
            logger.info("获取系统参数隐藏菜单异常", e);
            hideMenus = new ArrayList<>(0);
        }
        return hideMenus;
    }

    /**
     * Returns the input unchanged when it is null or empty. The user's types come from the
     * comma-separated type in the request context, skipping blanks; for example "2,,3" gives
     * ["2","3"]. Admin users and user id 10 also get "1" added. Apps in the disabled set are
     * dropped, and the rest must pass checkApp.
     */
    private Set<String> filterApp(Set<String> appIds) {
        long userId = RequestContext.get().getCurrUserId();
        if (CollectionUtils.isEmpty(appIds)) {
            return appIds;
        }
        String userTypeInContext = RequestContext.get().getUserType();
        List<String> userTypeList = new ArrayList<>(10);
        if (StringUtils.isBlank(userTypeInContext)) {
            logger.debug(ResManager.loadKDString("查询用户类型失败", "PortalUsableFuncUtil_5", BOS_PORTAL_PLUGIN));
        } else {
            String[] userType = userTypeInContext.split(",");
            userTypeList.addAll(Stream.of(userType).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
        }
        if (PermissionServiceHelper.isAdminUser(userId) || Long.valueOf(userId).equals(10L)) {
            userTypeList.add("1");
        }
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        Map<String, AppInfo> allIdAppInfo = PortalAppMetaDataUtils.getAppIdInfo(appIds);
        return appIds.stream().filter(appId -> !disabledAppIds.contains(appId)).filter(appId -> checkApp(allIdAppInfo.get(appId), userTypeList)).collect(Collectors.toSet());
    }

    /**
     * Rejects a missing app, an invisible app, or one whose deploy status is not "2". Otherwise
     * the app passes when its comma-separated user types share at least one value with the user's
     * list. For example, an app typed "1,3" and a user list ["3"] gives true. A null app type
     * gives an empty list, so the app fails. Any exception returns true, keeping the app.
     */
    private boolean checkApp(AppInfo appInfo, List<String> userTypeList) {
        try {

            if (appInfo == null) {
                return false;
            }

            boolean visible = appInfo.isVisible();
            String status = appInfo.getDeployStatus();

            if (!visible || !"2".equals(status)) {
                return false;
            }

            String appUserTypeStr = appInfo.getUserType();
            List<String> appUserTypeList = new ArrayList<>(10);
            if (appUserTypeStr != null) {
                String[] appUserType = appUserTypeStr.split(",");
                appUserTypeList = Stream.of(appUserType).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            }
            if (!Collections.disjoint(appUserTypeList, userTypeList)) {
                return true;
            }
        } catch (Exception e) {
            logger.info("checkApp error", e);
            return true;
        }
        return false;
    }

    /**
     * Works in two passes over the config values. The first collects app ids and menu ids from
     * menu entries only, so metadata is loaded once. The second filters each entry, converts it
     * and assigns a missing index. The sorted result goes to the control and to the nodeData
     * cache. Empty card info or empty config shows an empty list and leaves the cache untouched.
     */
    @Override
    protected void refreshCard(Map<String, String> cardInfo) {
        super.refreshCard(cardInfo);

        if (cardInfo == null || cardInfo.size() == 0) {
            this.setData(new ArrayList<>(0));
            return;
        }

        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);

        if (CollectionUtils.isEmpty(configMap)) {
            this.setData(new ArrayList<>(0));
            return;
        }
        Set<String> appIds = new HashSet<>(0);
        Set<String> menuIds = new HashSet<>(0);

        for (Object cardInfoObj : configMap.values()) {
            @SuppressWarnings("unchecked")
            Map<String, String> cardInfoMap = (Map<String, String>) cardInfoObj;

            String launchType = cardInfoMap.get("launchType");
            if (!"launchType_menu".equals(launchType)) {
                continue;
            }
            String cardAppId = cardInfoMap.get("cache_sel_appId");
            appIds.add(cardAppId);
            String cardMenuId = cardInfoMap.get("cache_sel_menuId");
            menuIds.add(cardMenuId);
            // The uppercase variant (or "" for a null id) is added so getMenuInfo's exact-case
            // match also catches metadata stored in upper case, which transToLaunchInfo then finds
            // through its fallback lookup.
            String curMenuIdUpper = cardMenuId != null ? cardMenuId.toUpperCase() : "";
            menuIds.add(curMenuIdUpper);
        }

        List<String> hideMenus = getHideMenu();
        // 过滤无权限应用
        Set<String> filterAppIds = filterApp(appIds);
        // 扩展点隐藏菜单appId和menuId
        Map<String, Set<String>> hideMenuIdsByBizAppIds = menuService.getHideMenuIdsByBizAppIds(RequestContext.get().getCurrUserId(), filterAppIds);
        Map<String, AppMenuInfo> menuIdAndInfoMap = getMenuInfo(filterAppIds, menuIds);

        //筛选appId菜单相关的
        List<QuickLaunchCardInfo> itemList = new ArrayList<>(configMap.size());
        // Counter for entries lacking an index, starting at the config size. Example: with three
        // entries where only one has index "1", the other two get "3" and "4" and sort after it.
        int count = configMap.size();

        for (Object cardInfoObj : configMap.values()) {
            @SuppressWarnings("unchecked")
            Map<String, String> cardInfoMap = (Map<String, String>) cardInfoObj;

            String cardAppId = cardInfoMap.get("cache_sel_appId");
            //过滤无权限或已禁用的应用
            if (cardAppId != null && !filterAppIds.contains(cardAppId)) {
                continue;
            }
            String curMenuId = cardInfoMap.get("cache_sel_menuId");
            String curMenuIdUpper = curMenuId != null ? curMenuId.toUpperCase() : "";
            // Both the stored id and its uppercase form are compared, because hidden ids may
            // differ in case from the saved entry.
            boolean isHide = hideMenus != null && (hideMenus.contains(curMenuId) || hideMenus.contains(curMenuIdUpper));
            if (isHide) {
                continue;
            }
            if (hideMenuIdsByBizAppIds != null) {
                // Extension-hidden menus are looked up by the entry's own app id and matched the
                // same case-insensitive way.
                Set<String> extHideMenuIds = hideMenuIdsByBizAppIds.get(cardAppId);
                isHide = extHideMenuIds != null && (extHideMenuIds.contains(curMenuId) || extHideMenuIds.contains(curMenuIdUpper));
                if (isHide) {
                    continue;
                }
            }

            QuickLaunchCardInfo quickLaunchCardInfo = transToLaunchInfo(cardInfoMap, menuIdAndInfoMap);
            if (quickLaunchCardInfo == null) {
                continue;
            }

            if (StringUtils.isBlank(quickLaunchCardInfo.getIndex())) {
                //没有排序号时追加到末尾
                quickLaunchCardInfo.setIndex("" + count++);
            }

            itemList.add(quickLaunchCardInfo);
        }
        // Integer.parseInt throws if any index is not numeric, so every index reaching this point
        // must be an integer string.
        itemList = itemList.stream().sorted(Comparator.comparing(v -> Integer.parseInt(v.getIndex()))).collect(Collectors.toList());

        setData(itemList);
        // The cache is written after setData, so later click, delete and add events work on
        // exactly the items now displayed.
        getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(itemList));
    }

    /**
     * Sends a map with the design-mode flag as canEdit and the items as data to the "quicklaunch"
     * custom control, replacing what it showed.
     */
    private void setData(List<QuickLaunchCardInfo> itemList) {
        //canEdit 标识是否处于设计模式
        Map<String, Object> map = new HashMap<>(0);
        map.put("canEdit", isDesignMode());
        map.put("data", itemList);
        CustomControl quickLaunch = this.getControl("quicklaunch");
        quickLaunch.setData(map);
    }

    /**
     * 获取指定的应用和菜单
     */
    private Map<String, AppMenuInfo> getMenuInfo(Set<String> appIds, Set<String> menuIds) {
        Map<String, List<AppMenuInfo>> allMenuByAppIds = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appIds);

        //按菜单Id过滤出应用菜单信息
        Map<String, AppMenuInfo> menuIdAndInfoMap = allMenuByAppIds.values().stream().flatMap(
                Collection::stream).filter(appMenuInfo -> menuIds.contains(appMenuInfo.getId())).collect(Collectors.toMap(AppMenuInfo::getId, i -> i, (k1, k2) -> k1));

        return menuIdAndInfoMap;
    }

    /**
     * Dispatches client events from the control. For click and delete, the arguments are a JSON
     * object with "id"; for drop, they are a JSON array of ids in the new order; add opens the
     * config form. Other event names are ignored.
     */
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        switch (eventName) {
            case "click":
                @SuppressWarnings("unchecked")
                Map<String, String> data1 = (Map<String, String>) SerializationUtils.fromJsonString(args, Map.class);
                this.clickNode(data1.get("id"));
                break;
            case "delete":
                @SuppressWarnings("unchecked")
                Map<String, String> data3 = (Map<String, String>) SerializationUtils.fromJsonString(args, Map.class);
                this.deleteNode(data3.get("id"));
                break;
            case "add":
                this.showEditForm();
                break;
            case "drop":
                List<String> menuIds = SerializationUtils.fromJsonString(args, List.class);
                dropNode(menuIds);
                break;
            default:
                break;
        }
    }

    /**
     * 快速访问拖拽顺序
     */
    private void dropNode(List<String> menuIds) {
        Map<String, String> cardInfo = getAllConfigMap();
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);

        if (configMap == null) {
            configMap = new LinkedHashMap<>(0);
        }

        for (int i = 0; i < menuIds.size(); i++) {
            String menuId = menuIds.get(i);
            @SuppressWarnings("unchecked")
            Map<String, Object> menuInfo = (Map<String, Object>) configMap.get(menuId);
            if (menuInfo == null) {
                logger.info("dropNode getconfig is null, menuId:" + menuId);
            } else {
                menuInfo.put("index", (i + 1) + "");
            }
        }
        String config = SerializationUtils.toJsonString(configMap);
        cardInfo.put(CONFIG, config);
        updateAllConfigMap(cardInfo);
    }

    /**
     * 打开快速访问
     *
     * @param id 卡片Id
     */
    private void clickNode(String id) {
        if (isDesignMode()) {
            return;
        }
        List<QuickLaunchCardInfo> itemList = getNodeDataList();
        Map<String, QuickLaunchCardInfo> nodeData = itemList.stream().collect(Collectors.toMap(QuickLaunchCardInfo::getId, i -> i, (k1, k2) -> k1));
        QuickLaunchCardInfo cardInfo = nodeData.get(id);
        if (cardInfo == null) {
            return;
        }
        String launchType = cardInfo.getLaunchType();

        if ("launchType_link".equals(launchType)) {
            // 打开链接
            String url = cardInfo.getLinkUrl();
            getView().openUrl(url);
        } else if ("launchType_menu".equals(launchType)) {
            // 打开应用
            String appId = cardInfo.getAppId();
            String menuId = cardInfo.getId();
            OpenPageUtils.openPublishedMenu(getView(), menuId, appId, null);
        }

    }

    /**
     * 删除快速访问卡片
     */
    private void deleteNode(String id) {
        if (StringUtils.isBlank(id)) {
            return;
        }

        List<QuickLaunchCardInfo> itemList = getNodeDataList();
        itemList.removeIf(cardInfo -> cardInfo.getId().equals(id));
        Set<String> ids = new HashSet<>();
        ids.add(id);
        //1.同步删除插件配置信息
        this.removeCardInfoConfig(ids);
        //2.同步更新缓存配置
        updateNodeDataCache(itemList);

        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("quicklaunch", "deleteQuickLaunchData", ids);
    }

    /**
     * Opens the config form as a modal only when checkCanEdit passes. The form receives the full
     * config map plus a JSON map from lowercase menu id to app id for menu entries, with the first
     * entry winning on duplicates. Its result returns through closedCallBack under
     * "quickLaunchConfigCallBack".
     */
    private void showEditForm() {
        if (checkCanEdit()) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_quicklaunchconfig");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setShowTitle(true);
            Map<String, String> allConfigMap = getAllConfigMap();
            fsp.setCustomParam(HAS_SEL_MENUINFO, allConfigMap);
            //增加应用Id
            List<QuickLaunchCardInfo> nodeDataList = getNodeDataList();
            Map<String, String> menuMap = nodeDataList.stream().filter(node -> "launchType_menu".equalsIgnoreCase(node.getLaunchType())).collect(Collectors.toMap(node1 -> node1.getId().toLowerCase(), QuickLaunchCardInfo::getAppId, (k1, k2) -> k1));
            fsp.setCustomParam("menuMap", SerializationUtils.toJsonString(menuMap));
            fsp.setCloseCallBack(new CloseCallBack(this, "quickLaunchConfigCallBack"));
            getView().showForm(fsp);
        }
    }

    /**
     * Delegates to CardUtils with the current scheme id from the parent page cache and the tip
     * flag set.
     */
    private boolean checkCanEdit() {
        String curSchemeId = getParentPageCache().get("pgCache_currentScheme");
        return CardUtils.checkCanEditAndShowTip(getView(), curSchemeId, true);
    }

    /**
     * Reads only the id and sysscheme fields from the cache. A null id or a missing record gives
     * false.
     */
    private boolean checkIsSysScheme(Long schemeId) {
        if (schemeId != null) {
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "portal_scheme", "id,sysscheme");
            if (schemeObj != null) {
                return schemeObj.getBoolean("sysscheme");
            }
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("quickLaunchConfigCallBack".equals(actionId)) {
            // The form returns a list of entry maps; the cast is unchecked.
            List<Map<String, String>> retDatas = (List<Map<String, String>>) e.getReturnData();
            updataQuickLaunch(retDatas);
        }
    }

    /**
     * 快速访问更新菜单数据
     */
    private void updataQuickLaunch(List<Map<String, String>> retDatas) {
        if (retDatas == null) {
            return;
        }
        //先删除,后增加
        deleteNodeData(retDatas);
        addNodeData(retDatas);

        if (!isDesignMode()) {
            confirmSave();
        }
    }

    /**
     * If the first returned entry is a link, the whole list is added as new links without
     * deduplication. Otherwise, entries whose menu id is already shown (compared
     * case-insensitively) are dropped. The survivors are resolved, converted, sent to the control,
     * appended to the cached list and saved to config. Entries that fail conversion are skipped
     * everywhere. The cache is rewritten even when nothing is added.
     */
    private void addNodeData(List<Map<String, String>> retDatas) {
        // 后台添加时,添加数据是新增数据
        List<QuickLaunchCardInfo> nodeDataList = getNodeDataList();
        // 快速访问处理过滤重复添加多余的菜单项
        List<Map<String, String>> newMenuList;
        if (!retDatas.isEmpty() && "launchType_link".equalsIgnoreCase(retDatas.get(0).get("launchType"))) {
            newMenuList = retDatas;
        } else {
            List<String> existMenus = nodeDataList.stream().map(node -> node.getId().toUpperCase()).collect(Collectors.toList());
            newMenuList = retDatas.stream().filter(map1 -> !existMenus.contains(map1.get("cache_sel_menuId").toUpperCase())).collect(Collectors.toList());
        }
        Map<String, String> newConfig = new LinkedHashMap<>(0);
        if (!newMenuList.isEmpty()) {
            Set<String> appIds = new HashSet<>(0);
            Set<String> menuIds = new HashSet<>(0);
            for (Map<String, String> map : newMenuList) {
                // 处理应用或菜单
                String appId = map.get("cache_sel_appId");
                appIds.add(appId);
                String menuId = map.get("cache_sel_menuId");
                menuIds.add(menuId);
            }
            //获取应用->应用菜单信息
            Map<String, AppMenuInfo> menuIdAndInfoMap = getMenuInfo(appIds, menuIds);
            List<QuickLaunchCardInfo> cardInfos = new ArrayList<>(0);
            for (Map<String, String> map : newMenuList) {
                // 处理应用或菜单
                QuickLaunchCardInfo cardInfo = transToLaunchInfo(map, menuIdAndInfoMap);
                if (cardInfo == null) {
                    continue;
                }
                cardInfos.add(cardInfo);
                newConfig.put(cardInfo.getId(), SerializationUtils.toJsonString(map));
            }
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod("quicklaunch", "addQuickLaunchData", cardInfos);
            nodeDataList.addAll(cardInfos);
            //保存新添加配置
            this.addCardInfoConfig(newConfig);
        }
        // 更新数据
        updateNodeDataCache(nodeDataList);
    }

    /**
     * A link result returns at once, so submitting links never deletes. Otherwise, the returned
     * menu ids are taken as the full menu selection, and every shown non-link entry whose id is
     * absent (case-insensitive) is removed. For example, with A, B and link L shown and [a]
     * returned, only B is removed. An empty result removes every menu entry.
     */
    private void deleteNodeData(List<Map<String, String>> retDatas) {
        //删除
        List<QuickLaunchCardInfo> nodeDataList = this.getNodeDataList();
        List<QuickLaunchCardInfo> delMenuList = new ArrayList<>(0);
        if (!retDatas.isEmpty() && "launchType_link".equalsIgnoreCase(retDatas.get(0).get("launchType"))) {
            return;
        }
        List<String> appMenus = retDatas.stream().filter(map -> "launchType_menu".equalsIgnoreCase(map.get("launchType"))).map(map -> map.get("cache_sel_menuId").toUpperCase()).collect(Collectors.toList());
        // 删除多余的菜单项
        nodeDataList.forEach(node -> {
            // 处理应用或菜单
            if (!appMenus.contains(node.getId().toUpperCase()) && !"launchType_link".equalsIgnoreCase(node.getLaunchType().toUpperCase())) {
                delMenuList.add(node);
            }
        });
        // 保存修改后的数据并更新插件缓存数据
        if (!delMenuList.isEmpty()) {
            Set<String> menuIds = delMenuList.stream().map(QuickLaunchCardInfo::getId).collect(Collectors.toSet());
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod("quicklaunch", "deleteQuickLaunchData", menuIds);
            nodeDataList.removeIf(node -> menuIds.contains(node.getId()));
            removeCardInfoConfig(menuIds);
        }
        // 更新数据
        updateNodeDataCache(nodeDataList);
    }

    /**
     * Does nothing when no config map exists; ids not present in it are ignored. The remaining map
     * is re-serialized under CONFIG and written back.
     */
    private void removeCardInfoConfig(Set<String> idList) {
        Map<String, String> cardInfo = getAllConfigMap();
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
        if (configMap == null) {
            return;
        }
        for (String id : idList) {
            configMap.remove(id);
        }
        String config = SerializationUtils.toJsonString(configMap);
        cardInfo.put(CONFIG, config);
        updateAllConfigMap(cardInfo);
    }

    /**
     * Each call deserializes a new list from the cache, so changes must be written back with
     * updateNodeDataCache. Before the first refresh, it returns an empty list.
     */
    private List<QuickLaunchCardInfo> getNodeDataList() {
        Object obj = getPageCache().get(NODE_DATA);
        if (obj != null) {
            return SerializationUtils.fromJsonStringToList((String) obj, QuickLaunchCardInfo.class);
        }
        return new ArrayList<>(0);
    }

    /**
     * Replaces the whole cached list with the given one.
     */
    private void updateNodeDataCache(List<QuickLaunchCardInfo> nodeDatas) {
        getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeDatas));
    }
}
