/*
 * Opens portal applications and their menus from a form view, after deciding whether the menu is
 * redirected, whether the user may open it, and which kind of menu it is. openMenu and
 * openPublishedMenu first validate the app with checkApp. They then try the metadata, Qing and
 * published ext menu sources in turn. Each source packs the menu's form number, parameters and
 * name into a map and hands it to openApp, which ends in the menu-mode service that
 * MenuModeFactory picks for the view. The homepage_tabap_count entry in the main view's page cache
 * is adjusted by homePageTabCount and checked against the open_app_limit system parameter by
 * limitHomePageTabCount, while isHaveSchemeAuth and isAllowAdminBizOperate answer permission
 * questions from the database.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.api.AICommandParameter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.service.factory.MenuModeFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class OpenPageUtils {
    public static final String WFTASK = "wftask";
    public static final String YYY_MM_DD_HH_MM_SS = "yyy-MM-dd hh:mm:ss";
    public static final String TIME = "---time:";
    public static final String MESSAGE_ID = "messageId";
    public static final String TAB_TYPE = "tabType";
    public static final String OPEN_PAGE = "openPage";
    public static final String BILL_FORM_ID = "billFormId";
    private static final String SPLIT_STR = "@";
    public static final String TABAP = "tabap";
    public static final String FILTER_SCHEME_ID = "filterSchemeId";
    public static final String APPIMAGEURL = "appImageUrl";
    public static final String APPNAME = "appname";
    public static final String APPMAINNUMBER = "appmainnumber";
    public static final String FORMNUMBER = "formnumber";
    public static final String PARAMETER = "parameter";
    public static final String PARAMETERTYPE = "parametertype";
    public static final String APPID = "appid";
    public static final String HOMEPAGE_TABAP_COUNT = "homepage_tabap_count";
    /**
     * Private keys for the map that openMetaDataMenu, openQingMenu and openExtMenu build before
     * calling openApp.
     */
    private static final String VIEW = "view";
    private static final String MENUNAME = "menuname";
    private static final String OPEN_TYPE = "openType";
    private static Log logger = LogFactory.getLog(OpenPageUtils.class);
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String CUSTOMPARAMETERS = "customparameters";
    /**
     * Entity and field read by isAllowAdminBizOperate.
     */
    private static final String ENTITY_ADMINSCHEME = "perm_adminscheme";
    private static final String PROP_ISALLOWBIZOPERATE = "isallowbizoperate";

    /**
     * Tip shown by openMenu when the AI command has no menu id; it is loaded through ResManager
     * under key OpenPageUtils_0 so it follows the user's language.
     */
    private static String getFormMsg() {
        return ResManager.loadKDString("菜单ID为空，请前往“开发平台”检查应用菜单配置。", "OpenPageUtils_0",
                OpenPageUtils.BOS_PORTAL_PLUGIN);
    }

    /**
     * Prefers the view's own main view; when that is null it looks up the root page id from the
     * show parameters, and throws KDException if that also fails, so callers never receive null.
     */
    private static IFormView getMainPageView(IFormView myappView) {
        IFormView mainPageView = myappView.getMainView();
        if (mainPageView == null) {
            String rootPageId = myappView.getFormShowParameter().getRootPageId();
            mainPageView = myappView.getView(rootPageId);
            if (mainPageView == null) {
                throw new KDException(new ErrorCode("mainView is null", "mainView is null"));
            }
        }
        return mainPageView;
    }

    /**
     * 启用的管理员方案是否允许业务操作
     */
    public static boolean isAllowAdminBizOperate() {
        // Loads only the isallowbizoperate field of a perm_adminscheme record whose enable flag is
        // true; with no such record the result stays false.
        boolean result = false;
        DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle(ENTITY_ADMINSCHEME,
                PROP_ISALLOWBIZOPERATE, new QFilter[]{new QFilter("enable", "=", true)});
        if (enableScheme != null) {
            result = enableScheme.getBoolean(PROP_ISALLOWBIZOPERATE);
        }
        return result;
    }

    public static void openApp(String appId, String menuId, Map<String, Object> map, IFormView myappView) {
        // 如果配置了跳转应用或页面（即重定向），则执行跳转
        boolean isRediret = rediretAppOrPage(appId, menuId, map, myappView);
        if (isRediret) {
            return;
        }

        // The five-argument overload is called with an empty app name. An exception whose message
        // is exactly "LicenseGrayNotice EXPIRED" is logged at debug level and swallowed; any other
        // exception is rethrown unchanged.
        try {
            openApp(appId, menuId, map, myappView, "");
        } catch (Exception e) {
            String message = e.getMessage();
            if (!"LicenseGrayNotice EXPIRED".equals(message)) {
                throw e;
            }
            logger.debug(message);
        }
    }

    /**
     * 如果菜单参数配置了跳转应用（即重定向），则打开跳转的应用或菜单
     *
     * @param appId
     * @param menuId
     * @param map
     * @param myappView
     * @return 是否已按重定向处理
     */
    private static boolean rediretAppOrPage(String appId, String menuId, Map<String, Object> map,
                                            IFormView myappView) {

        // 获取菜单信息
        AppMenuInfo menu = null;
        // An empty menuId skips the lookup. A failure while loading the menu is logged and treated
        // like a missing menu, so openApp falls back to a normal open.
        try {
            if (StringUtils.isNotEmpty(menuId)) {
                menu = AppMetadataCache.getAppMenuInfo(appId, menuId);
            }
        } catch (Exception e) {
            logger.info("rediretAppOrPage", e);
        }
        if (menu == null) {
            return false;
        }

        // 获取参数串
        JSONObject params = com.alibaba.fastjson.JSONArray.parseObject(menu.getParams());
        // 如果配置数据不为空则处理
        if (params == null || params.size() <= 0) {
            return false;
        }
        JSONObject paramRediret = params.getJSONObject("kdRedirect");
        if (paramRediret == null) {
            return false;
        }

        // 获取跳转的应用的id
        String rediretAppId = paramRediret.getString("appId");
        // 如果跳转到其他应用
        if (StringUtils.isNotBlank(rediretAppId)) {
            // 获取跳转应用的信息
            AppInfo app = AppMetadataCache.getAppInfo(rediretAppId);
            // 跳转应用不存在时提示
            if (app == null) {
                getMainPageView(myappView).showMessage(ResManager
                        .loadKDString("配置了跳转应用，但应用信息不存在。", "OpenPageUtils_11", OpenPageUtils.BOS_PORTAL_PLUGIN));
                return true;
            }

            // The caller's map is changed here to carry the target app's localized name and home
            // number, so map must be non-null and mutable whenever a redirect app exists.
            map.put(APPNAME, app.getName().getLocaleValue());
            map.put(APPMAINNUMBER, app.getHomeNum());

            // 获取跳转应用的菜单
            String rediretMenuId = paramRediret.getString("menuId");
            // 如果跳转的应用配置了跳转到菜单
            if (StringUtils.isNotBlank(rediretMenuId)) {
                // With a target menu, the caller's map goes along. Without one, the target app
                // opens at its home with a null menu and a null map, and its own localized name is
                // passed as selfAppName.
                openApp(rediretAppId, rediretMenuId, map, myappView, "");
            } else {
                openApp(rediretAppId, null, null, myappView, app.getName().getLocaleValue());
            }
            // 如果配置了跳转应用或页面（即重定向）
            return true;
        }

        return false;
    }

    public static void openAppAndPage(String appId, String pageId, Map<String, Object> map, IFormView myappView) {
        // The page id is put under "newWindosPageId" and the app opens with no menu; this skips
        // the redirect check, and map must be mutable.
        map.put("newWindosPageId", pageId);
        openApp(appId, null, map, myappView, "");
    }

    public static void openApp(String appNumber, String menuId, Map<String, Object> map, IFormView myappView,
                               String selfAppName) {
        // Every opening path ends here. The menu-mode service is chosen per view by
        // MenuModeFactory and does the actual open.
        MenuModeFactory.createMenuModeService(myappView).openApp(appNumber, menuId, map, myappView, selfAppName);
    }

    public static void openAppForCardCount(String appNum, String menuId, Map<String, Object> map, IFormView view) {
        openAppForCardCount(appNum, menuId, map, view, "");
    }

    public static void openAppForCardCount(String appNum, String menuId, Map<String, Object> map, IFormView view,
                                           String selfAppName) {
        // 校验菜单权限
        Map<String, Object> noPermMenuMap = (Map<String, Object>) view.getFormShowParameter()
                .getCustomParam("noPermMenuMap");
        if (noPermMenuMap != null) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
            Object noPermMenuIdsObj = noPermMenuMap.get(appInfo.getId());
            JSONArray noPermMenuIds = (JSONArray) noPermMenuIdsObj;
            if (noPermMenuIds != null) {
                if (noPermMenuIds.contains(menuId)) {
                    view.showTipNotification(
                            ResManager.loadKDString("您没有访问权限。", "OpenPageUtils_13", OpenPageUtils.BOS_PORTAL_PLUGIN));
                    return;
                }
            }
        }

        openApp(appNum, menuId, map, view, selfAppName);
    }

    /**
     * 判断用户是否有权使用该过滤方案
     */
    public static boolean isHaveSchemeAuth(String schemeId, Long userId) {
        // userId is bound twice, once for the scheme owner and once for the share-user match, so
        // the three parameters line up with the three placeholders in order.
        SqlParameter[] params =
                {new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeId), new SqlParameter(":FUSERID", Types.BIGINT, userId),
                        new SqlParameter(":FBASEDATAID", Types.BIGINT, userId),};
        // A scheme is usable when it is fixed, owned by the user, or shared to the user through
        // the share tables. The left joins keep schemes that have no share rows.
        String sql = "SELECT COUNT(1) FROM T_BAS_FILTERSCHEME T1"
                + " LEFT JOIN T_BAS_SHAREFILTERSCHEME T3 ON T1.FSCHEMEID = T3.FSCHEMEID"
                + " LEFT JOIN T_BAS_SCHEMESHAREUSERS T4 ON T3.FID = T4.FID"
                + " WHERE T1.FSCHEMEID = ? AND (T1.FISFIXED = '1' OR T1.FUSERID = ? OR T4.FBASEDATAID = ?)";
        // A count above zero gives true; an empty result or a zero count gives false.
        ResultSetHandler<Boolean> action = rs -> {
            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        };
        return DB.query(DBRoute.basedata, sql, params, action);
    }

    /**
     * 按应用ID打开应用页签
     */
    public static void openAppTab(String appID, String markID, Map<String, Object> map, IFormView myappView) {
        // Converts the app id to its number and opens it through the four-argument openApp, so the
        // redirect check and the license-notice handling apply; markID is passed as the menu id.
        String appNum = AppMetadataCache.getAppNumberById(appID);
        openApp(appNum, markID, map, myappView);
    }

    public static void openMenu(IFormView view, AICommandParameter command) {
        // The menu id comes from the command's "menuId" parameter. The app is the view's own app
        // from its show parameters, and the command's para map becomes the custom parameters.
        String menuItemId = (String) command.getParameter("menuId");
        if (StringUtils.isBlank(menuItemId)) {
            view.showTipNotification(getFormMsg());
            return;
        }
        String appId = view.getFormShowParameter().getAppId();
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            view.showTipNotification(
                    ResManager.loadKDString("没有对应的菜单。", "OpenPageUtils_7", OpenPageUtils.BOS_PORTAL_PLUGIN));
            return;
        }

        // app.getId() is passed on, and openMenu validates it again through checkApp.
        openMenu(view, menuItemId, app.getId(), command.getPara());
    }

    public static void openMenu(IFormView view, String menuItemId, String bizAppId) {
        openMenu(view, menuItemId, bizAppId, null);
    }

    public static void openMenu(IFormView view, String menuItemId, String bizAppId,
                                Map<String, Object> customParameters) {
        // Unlike openPublishedMenu, only metadata menus are tried here, so a Qing or ext menu id
        // ends in the no-menu tip.
        if (!checkApp(view, bizAppId)) {
            return;
        }
        // 按元数据菜单打开
        boolean isSuccess = openMetaDataMenu(view, menuItemId, bizAppId, customParameters);
        if (isSuccess) {
            return;
        }

        view.showTipNotification(ResManager.loadKDString("没有对应的菜单。", "OpenPageUtils_7", OpenPageUtils.BOS_PORTAL_PLUGIN));
    }

    /**
     * 关闭应用下已打开的菜单页面
     * @param view
     * @param menuItemId
     * @param appId
     */
    public static void closeMenu(IFormView view, String menuItemId, String appId) {
        IFormView mainPageView = getMainPageView(view);

        // Page ids of opened app and menu pages are the app or menu id followed by the main page
        // id; for example, app "a1" under main page "p9" gives "a1p9". Nothing happens if either
        // page is not open.
        String appPageID = appId + mainPageView.getPageId();
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageID);
        if (appPageView == null) {
            return;
        }

        String menuPageID = menuItemId + mainPageView.getPageId();
        IFormView menuView = view.getViewNoPlugin(menuPageID);
        if (menuView == null) {
            return;
        }
        // After close, sendFormAction pushes the close of the menu page to the client through the
        // calling view.
        menuView.close();
        view.sendFormAction(menuView);
    }

    @Deprecated
    public static void activeTab(String pageId, IFormView formView) {
        // 激活标签栏
        Map<String, String> hashMap = new HashMap<String, String>(0);
        hashMap.put("pageId", pageId);
        hashMap.put("appId", formView.getFormShowParameter().getAppId());
        String method = "activeVirtualTab";
        List<Map<String, String>> argList = new ArrayList<>(0);
        argList.add(hashMap);
        Map<String, Object> realMap = new HashMap<String, Object>(0);
        realMap.put("args", argList);
        realMap.put("methodname", method);
        realMap.put("key", "homepagetabap");
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        proxy.addAction("InvokeControlMethod", realMap);

        // 激活工作台标签栏
        IFormView parentFormView = SessionManager.getCurrent().getView(formView.getParentView().getPageId());
        method = "activeTab";
        List<String> styleList = new ArrayList<>(0);
        styleList.add(pageId);
        Map<String, Object> lastMap = new HashMap<String, Object>(0);
        lastMap.put("args", styleList);
        lastMap.put("methodname", method);
        lastMap.put("key", "_submaintab_");
        IClientViewProxy proxy2 = parentFormView.getService(IClientViewProxy.class);
        proxy2.addAction("InvokeControlMethod", lastMap);
        formView.sendFormAction(parentFormView);
    }

    /**
     * 主页tab标签数加1或减1
     *
     * @param currentView
     * @param addOrSub true加1，false减1
     */
    public static void homePageTabCount(IFormView currentView, boolean addOrSub) {
        // The count is kept as a decimal string under homepage_tabap_count in the main view's page
        // cache. An absent entry counts as 0, so a first add stores "1" and a subtract on an
        // absent entry stores "-1"; a non-numeric value throws NumberFormatException.
        IFormView mainView = currentView.getMainView();
        IPageCache homepagePageCache = mainView.getService(IPageCache.class);
        String homepageTabapCount = homepagePageCache.get(HOMEPAGE_TABAP_COUNT);
        int count = homepageTabapCount == null ? 0 : Integer.parseInt(homepageTabapCount);
        if (addOrSub) {
            count++;
        } else {
            count--;
        }

        homepagePageCache.put(HOMEPAGE_TABAP_COUNT, count + "");
    }

    /**
     * 小于默认设置数量tab页面，返回true，反之 false
     *
     * @param currentView
     * @return
     */
    public static boolean limitHomePageTabCount(IFormView currentView) {
        // Reads the same counter without changing it. With a limit of 10, a count of 10 shows the
        // limit message and returns false, while a count of 9 returns true.
        IFormView mainView = currentView.getMainView();
        IPageCache homepagePageCache = mainView.getService(IPageCache.class);
        String homepage_tabap_count = homepagePageCache.get(HOMEPAGE_TABAP_COUNT);
        int count = homepage_tabap_count == null ? 0 : Integer.parseInt(homepage_tabap_count);
        int limitNum = openAppLimit();
        if (count >= limitNum) {
            mainView.showMessage(String.format(
                    ResManager.loadKDString("最多只能同时打开%s个应用。", "OpenPageUtils_3", OpenPageUtils.BOS_PORTAL_PLUGIN),
                    limitNum));
            // The message is shown on the main view, so when the caller is another view,
            // sendFormAction is needed to deliver it to the client.
            if (currentView != mainView) {
                currentView.sendFormAction(mainView);
            }
            return false;
        }
        return true;
    }

    public static int openAppLimit() {
        // The public open_app_limit parameter is cast to Integer; when it is absent the limit is
        // 10.
        Integer limitParam =
                (Integer) SystemParamServiceHelper.loadPublicParameterFromCache("open_app_limit");
        return limitParam != null ? limitParam.intValue() : 10;
    }

    public static void openPublishedMenu(IFormView view, String menuId, String appId,
                                         Map<String, Object> customParameters) {
        // Metadata, Qing and published ext menus are tried in that order, and the first source
        // that handles the menu wins. Each source also returns true when it only showed an error
        // tip, so later sources are then not tried. Any exception is logged at info level and
        // reported as a query failure instead of being thrown.
        try {
            if (!checkApp(view, appId)) {
                return;
            }
            // 先按元数据菜单打开
            boolean isSuccess = openMetaDataMenu(view, menuId, appId, customParameters);
            if (isSuccess) {
                return;
            }
            isSuccess = openQingMenu(view, menuId, appId);
            if (isSuccess) {
                return;
            }
            isSuccess = openExtMenu(view, menuId, appId);
            if (isSuccess) {
                return;
            }

            view.showTipNotification(ResManager.loadKDString("没有对应的菜单。", "OpenPageUtils_7", OpenPageUtils.BOS_PORTAL_PLUGIN));
        } catch (Exception e) {
            logger.info("openMenu error", e);
            view.showMessage(ResManager.loadKDString("查询菜单信息失败。", "BizAppHomePlugin_9", OpenPageUtils.BOS_PORTAL_PLUGIN));
        }
    }

    /**
     * 检查对应的应用是否可以打开
     *
     * @param view
     * @param appId
     * @return
     */
    private static boolean checkApp(IFormView view, String appId) {
        // Three checks run in order: a non-empty id, a known app, and a non-blank home number.
        // Each failure shows its own tip and returns false.
        if (StringUtils.isEmpty(appId)) {
            view.showTipNotification(
                    ResManager.loadKDString("查询应用ID为空。", "BizAppHomePlugin_19", OpenPageUtils.BOS_PORTAL_PLUGIN));
            return false;
        }

        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            view.showTipNotification(
                    ResManager.loadKDString("没有对应的应用。", "OpenPageUtils_8", OpenPageUtils.BOS_PORTAL_PLUGIN));
            return false;
        }

        String appHomeNum = app.getHomeNum();
        if (StringUtils.isBlank(appHomeNum)) {
            view.showTipNotification(ResManager.loadKDString("未配置应用首页，请配置后重试。", "OpenMenuAICommand_0",
                    OpenPageUtils.BOS_PORTAL_PLUGIN));
            return false;
        }

        return true;
    }

    /**
     * 按元数据菜单打开菜单
     *
     * @param view
     * @param menuId
     * @param appId
     * @param customParameters
     * @return
     */
    private static boolean openMetaDataMenu(IFormView view, String menuId, String appId,
                                            Map<String, Object> customParameters) {
        // A page-type menu without a form id is reported and counted as handled. Otherwise the map
        // carries the view, form number, parameter type, params, localized name, open type and
        // custom parameters, and the open goes through the four-argument openApp so redirects
        // apply.
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuId);
        if (menu != null) {
            String menuFormId = menu.getFormId();
            if ("page".equals(menu.getMenuType()) && StringUtils.isBlank(menuFormId)) {
                view.showTipNotification(ResManager.loadKDString("菜单未绑定对应的页面，请前往“开发平台”配置应用菜单。",
                        "BizAppHomePlugin_10", OpenPageUtils.BOS_PORTAL_PLUGIN));
                return true;
            }

            Map<String, Object> map = new HashMap<>(0);
            map.put(VIEW, view);
            map.put(FORMNUMBER, menuFormId);
            map.put(PARAMETERTYPE, menu.getParamType());
            map.put(PARAMETER, menu.getParams());
            map.put(MENUNAME, menu.getName().getLocaleValue());
            map.put(OPEN_TYPE, menu.getOpenType());
            map.put(CUSTOMPARAMETERS, customParameters);
            openApp(appId, menuId, map, view);
            return true;
        }
        return false;
    }

    private static boolean openQingMenu(IFormView view, String menuId, String appId) {
        // Qing menus come from PortalMenuService, backed by the view's page cache, and the one
        // whose id equals menuId is used.
        PortalMenuService menuService = new PortalMenuService(view.getPageCache());
        // 是否是轻分析菜单
        List<AppMenuInfo> qingMenus = menuService.getQingMenuArray(appId);
        if (qingMenus != null) {
            // 查找对应的轻分析菜单
            AppMenuInfo qingObj = qingMenus.stream().filter(qingMenu -> menuId.equals(qingMenu.getId())).findFirst()
                    .orElse(null);
            if (qingObj != null) {
                String formNumber = qingObj.getFormId();
                // A blank form number or a form without FormConfig is reported and counted as
                // handled, so openPublishedMenu stops here.
                if (StringUtils.isBlank(formNumber)) {
                    view.showTipNotification(ResManager.loadKDString("轻分析菜单未绑定页面，请前往“轻分析”配置。",
                            "BizAppHomePlugin_8", OpenPageUtils.BOS_PORTAL_PLUGIN));
                    return true;
                }

                FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
                if (formConfig == null) {
                    String message = String.format(ResManager.loadKDString(
                            "没有找到轻分析动态编码为 %s 的动态表单，请前往轻分析动态表单管理中维护。", "BizAppHomePlugin_6",
                            OpenPageUtils.BOS_PORTAL_PLUGIN), formNumber);
                    view.showTipNotification(message);
                    return true;
                }

                // A null name becomes "". The parameter type, open type and permItem are put
                // explicitly as null.
                String qingMenuName = qingObj.getName() == null ? "" : qingObj.getName().getLocaleValue();
                Map<String, Object> map = new HashMap<>();
                map.put(VIEW, view);
                map.put(FORMNUMBER, formNumber);
                map.put(PARAMETER, qingObj.getParams());
                map.put(MENUNAME, qingMenuName);
                map.put(PARAMETERTYPE, null);
                map.put(OPEN_TYPE, null);
                map.put("permItem", null);
                openApp(appId, menuId, map, view);
                return true;
            }
        }
        return false;
    }

    private static boolean openExtMenu(IFormView view, String menuId, String appId) {
        // 应用信息
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);

        // appInfo is non-null here because openExtMenu is only called from openPublishedMenu after
        // checkApp has passed. Published menus are fetched by appInfo.getAppId() rather than the
        // id passed in.
        List<AppMenuInfo> extMenus = PortalAppMetaDataUtils.getPublishedMenus(appInfo.getAppId());
        if (extMenus != null) {
            AppMenuInfo menu =
                    extMenus.stream().filter(extMenu -> menuId.equals(extMenu.getId())).findFirst().orElse(null);
            if (menu != null) {
                String formNumber = menu.getFormId();
                if (StringUtils.isBlank(formNumber)) {
                    view.showTipNotification(ResManager.loadKDString("菜单未绑定页面。", "OpenPageUtils_15",
                            OpenPageUtils.BOS_PORTAL_PLUGIN));
                    return true;
                }
                FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
                if (formConfig == null) {
                    String message = String.format(
                        ResManager.loadKDString("没有找到编码为 %s 的表单。", "OpenPageUtils_16", OpenPageUtils.BOS_PORTAL_PLUGIN),
                            formNumber);
                    view.showTipNotification(message);
                    return true;
                }
                // Same checks as for Qing menus, but the parameter type, open type and permission
                // item come from the published menu itself.
                String menuName = menu.getName() == null ? "" : menu.getName().getLocaleValue();
                Map<String, Object> map = new HashMap<>();
                map.put(VIEW, view);
                map.put(FORMNUMBER, formNumber);
                map.put(PARAMETER, menu.getParams());
                map.put(MENUNAME, menuName);
                map.put(PARAMETERTYPE, menu.getParamType());
                map.put(OPEN_TYPE, menu.getOpenType());
                map.put("permItem", menu.getPermission());
                openApp(appId, menuId, map, view);
                return true;
            }
        }
        return false;
    }
}
