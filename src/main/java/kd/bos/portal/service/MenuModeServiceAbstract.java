/*
 * Opens a portal app, or one of its menus, for the current user. The page can open as a tab, a new
 * window, a modal form or a link URL, after checks on disabled apps, app and menu permissions,
 * list filter schemes and license trials. openApp wraps the request map in an OpenPageContext and
 * runs the checks in order. It then shows portal activity messages and hands off to the subclass's
 * openAppMenuProcess, which can use showAppWithOpenType and doOpenMenu. Open pages are found again
 * by ids built from the app number or menu mark plus the main page id, and are reactivated rather
 * than duplicated. Subclasses supply the tab target key, the final showing of menu pages and the
 * open-tab limit.
 */
package kd.bos.portal.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.license.api.bean.LicenseGrayNotice;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.NewPortalService;
import kd.bos.login.utils.BeanUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.portal.model.BrandUpEnum;
import kd.bos.portal.plugin.trace.MenuTraceService;
import kd.bos.portal.plugin.yzj.enums.YzjAppEnum;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.service.bo.OpenPageContext;
import kd.bos.portal.util.CollectAppAndMenuUtil;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalMessageUtils;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.util.DisCardUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 菜单模式
 */
public abstract class MenuModeServiceAbstract {
	
	private static Log logger = LogFactory.getLog(MenuModeServiceAbstract.class);
	private static final String TABAP = "tabap";
    private static final String FILTER_SCHEME_ID = "filterSchemeId";
    private static final String APPNAME = "appname";
    private static final String APPMAINNUMBER = "appmainnumber";
    private static final String APPIMAGEURL = "appImageUrl";
    private static final String FORMNUMBER = "formnumber";
    private static final String PARAMETER = "parameter";
    private static final String WFTASK = "wftask";
    private static final String PARAMETERTYPE = "parametertype";
    private static final String APPID = "appid";
    /**
     * Used only to stamp the debug log lines written after an app or menu page is activated or
     * opened.
     */
    private static final String YYY_MM_DD_HH_MM_SS = "yyy-MM-dd HH:mm:ss";
    private static final String TIME = "---time:";
    private static final String MESSAGE_ID = "messageId";
    private static final String TAB_TYPE = "tabType";
    private static final String OPEN_PAGE = "openPage";
    private static final String BILL_FORM_ID = "billFormId";

	/**
	 * Joins a menu id and a list filter scheme id into one page mark. For example, menu "m1" with
	 * scheme "s9" gives "m1@s9". doOpenMenu and openMenuPage build the mark the same way, so
	 * lookups and new page ids agree.
	 */
	private static final String SPLIT_STR = "@";
	/**
	 * Compared with the app's open type in showAppWithOpenType ("1" new window, "2" modal). In
	 * showFormParameter, an isModal value of "1" instead selects a modal form without a title.
	 */
	private static final String NEW_WINDOW = "1";
	private static final String MODAL = "2";
	private static final String CUSTOMPARAMETERS = "customparameters";
	// 多标签页个数统计
	protected static final String HOMEPAGE_TABAP_COUNT ="homepage_tabap_count";
  /**
   *  resource
   */
  protected static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
  
  /**
   * Key of the container that new tab pages target when a menu page, a link menu page or a form
   * built by showFormParameter opens as a new tab.
   */
  protected abstract String getShowFormTargetKey();

	/**
	 * 展示页面
	 * @param openPageContext
     */
	protected abstract void showMenuPage(OpenPageContext openPageContext, FormShowParameter formShowParameter);

    /**
     * 打开菜单
     * @param appId
     * @param menuId
     * @param map
     * @param myappView
     * @param selfAppName
     */
	public void openApp(String appId, String menuId, Map<String, Object> map, IFormView myappView, String selfAppName) {
        // Any exception from the checks or from opening ends up in the catch below. Nothing after
        // the failing step runs, so the current app menu is not recorded.
        try {
            OpenPageContext openPageContext = new OpenPageContext(appId, menuId, map, myappView, selfAppName);

            // Order matters: app and menu permission first, then the filter scheme. A user without
            // rights never gets the activity message or a page.
            boolean result = checkPermission(openPageContext);
            if(!result){
                return; //无权限，直接返回
            }

            result = checkListFilterSchemePerm(openPageContext);
            if(!result){
                return; //无权限，直接返回
            }

            //展示门户传递的信息。
            showAppFeatureMsg(openPageContext);

            //open app
            openAppMenuProcess(openPageContext);

	        //存在tab点击左侧菜单； 存储当前应用最后一个打开的菜单
	        AppInfo app = openPageContext.getAppInfo();
	        // Reached only after a successful open. menuId is null when only the app itself was
	        // opened.
	        MyCurrentAppUtil.putMyCurrentUseAppMenu(app.getId(),menuId);
        } catch (Exception e) {
            String msg = e.getMessage();
            // Compares the message with the text of the error code that checkLicenseGray throws
            // for an expired trial. That notice is already on screen, so the error is only logged
            // here.
            if ("LicenseGrayNotice EXPIRED".equals(msg)) {
                logger.info(msg);
            } else {
                logger.info("openApp error", e);
                IFormView mainView = myappView.getMainView();
                msg = String.format(ResManager.loadKDString("目标页面异常，请检查页面插件或服务，详细错误：%s", "MenuModeServiceAbstract_0", BOS_PORTAL_PLUGIN,new Object[0]), e.getMessage());
                // When the calling view has a main view, the error is shown there and the action
                // is pushed through myappView. Otherwise the notification goes on myappView
                // itself.
                if (mainView != null) {
                    mainView.showErrorNotification(msg);
                    myappView.sendFormAction(mainView);
                } else {
                    myappView.showErrorNotification(msg);
                }
            }
        }
    }

    /**
     * 检验权限
     * @param openPageContext
     * @return
     */
	private boolean checkPermission(OpenPageContext openPageContext){
        Long userId = RequestContext.get().getCurrUserId();
        // Returns the first failing check, or the app or menu result when every check passes.
        PermResult permResult = checkAppMenuPermission(openPageContext);

        Map<String, Object> map = openPageContext.getParameter();
        if (!permResult.isOk()) {
            // If the open came from a user-fixed app shortcut, a failure deletes this user's
            // shortcut record for the app number instead of showing a message. This keeps a
            // shortcut the user can no longer use from staying on the portal.
            if (map.containsKey("openUserFixedApp")) {// 删除快捷方式
                DeleteServiceHelper.delete("bos_portal_userfixedapp",
                        new QFilter[]{new QFilter("user", "=", userId),
                                new QFilter("bizapp", "=", openPageContext.getAppNumber())});
            } else {
                openPageContext.getCurrentView().showMessage(permResult.getMsg());
            }
            // False makes openApp stop without opening anything.
            return false;
        }
        return true;
    }

    /**
     * 应用菜单权限
     * @param openPageContext
     * @return
     */
    private PermResult checkAppMenuPermission(OpenPageContext openPageContext) {
        AppInfo app = openPageContext.getAppInfo();
		Map<String, Object> map = openPageContext.getParameter();
		String menuId = openPageContext.getMenuId();
		String appNumber = openPageContext.getAppNumber();
        Long userId = RequestContext.get().getCurrUserId();
        // Admin status is only consulted for all-user apps, to block business operations when
        // OpenPageUtils disallows them.
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        // 判断应用是否禁用
        boolean isDisableApp = checkIsDisableApp(app.getId());
        // A disabled app fails before any other check, whatever the user's rights.
        if (isDisableApp) {
            return PermResult.fail(ResManager.loadKDString("应用已禁用，无权访问。", "OpenPageUtils_12", BOS_PORTAL_PLUGIN, new Object[0]));
        }
        String formNumber = (String) map.get(FORMNUMBER);
        boolean isAllUserApp = app.isAllUserApp();
        // For an all-user app, wftask always passes, and admins may be blocked. Apps on the user's
        // blacklist fail. Only forms listed for this app in the checked-entity map go on to the
        // normal checks, and every other form passes at once. Example: an app mapped to [f1]
        // opening f2 returns ok, while opening f1 continues to checkUserBizApp.
        if (isAllUserApp) { // 全员应用
            if (appNumber.equals(WFTASK)) {
                return PermResult.ok();
            }
            if (isSuperAdmin && !OpenPageUtils.isAllowAdminBizOperate()) {
                return PermResult.fail(ResManager.loadKDString("管理员不允许做业务操作。", "ADMIN_CANNOT_DOBUSI", BOS_PORTAL_PLUGIN, new Object[0]));
            }
            Set<String> appBlackSet = PermissionServiceHelper.getAppBlackSet(RequestContext.get().getCurrUserId());
            if (appBlackSet.contains(app.getId())) {
                return PermResult.fail(ResManager.loadKDString("当前应用存在于全员应用黑名单中。", "CURAPP_IS_ALLUSERAPPBLACK", BOS_PORTAL_PLUGIN, new Object[0]));
            }
            Map<String, List<String>> checkPermAllUserAppEntMap = PermissionServiceHelper.getCheckPermAllUserAppEntMap();
            List<String> entNums = checkPermAllUserAppEntMap.get(app.getId());
            if (entNums == null || !entNums.contains(formNumber)) {
                return PermResult.ok();
            }
        }

        // Apps not open to all users, and listed forms of all-user apps, need an explicit app
        // right. A failure here returns before any menu check.
        PermResult permResult = PermissionServiceHelper.checkUserBizApp(new CheckUserBizAppReq(userId, app.getId()));
        if (!permResult.isOk()) {
            return permResult;
        }

		// Menu-level checks run only when a menu id is given. If loading the menu metadata fails,
		// it is logged and menu stays null, so the app-level result stands.
		if (StringUtils.isNotBlank(menuId)) {
			boolean isNotSpecialMenu = true;
			AppMenuInfo menu = null;
			try {
				menu = AppMetadataCache.getAppMenuInfo(appNumber, menuId);
			} catch (Exception e) {
				logger.info("getAppMenuInfo error", e);
			}

			IFormView view = (IFormView) map.get("view");
			// Both the menu metadata and a "view" entry in the map are required. Without either,
			// the app-level result is returned unchanged.
			if (menu != null && view != null) {
				if ("link".equals(menu.getMenuType())) {
					return PermResult.ok();
				}
				Short menuSeq = menu.getSeq();
				// A menu with sequence -1 skips the form permission check and keeps the app-level
				// result.
				if (menuSeq.shortValue() == -1) {
					isNotSpecialMenu = false;
				}
				if (isNotSpecialMenu) {
					if (formNumber != null) {
						String parameterType = "";
						if (map.get(PARAMETERTYPE) != null) {
							parameterType = (String) map.get(PARAMETERTYPE);
						}
						String permItem = map.get("permItem") == null ? null : map.get("permItem").toString();
						boolean isOnlyCheckView = false;
						String formId = view.getFormShowParameter().getFormId();
						// The two statistic card forms always check the same default item used for
						// lists, ignoring any permItem or parameter type.
						if ("bos_card_numstatisticcard".equals(formId) || "bos_card_sumstatisticcard".equals(formId)) {
							isOnlyCheckView = true;
						}
						if (isOnlyCheckView) { // 精灵卡片统计，直接校验浏览权限。
							permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber, "47150e89000000ac"));
						} else if (StringUtils.isBlank(permItem)) { // 无设置权限点,则根据不同页面类型,设置默认权限点
							if ("ListShowParameter".equalsIgnoreCase(parameterType) || "ReportShowParameter".equalsIgnoreCase(parameterType) || "FormShowParameter".equalsIgnoreCase(parameterType)) { // 列表、报表和表单统一为默认：浏览（47150e89000000ac）
								permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber, "47150e89000000ac"));
							} else if ("BillShowParameter".equalsIgnoreCase(parameterType) || "BaseShowParameter".equalsIgnoreCase(parameterType)) { // 单据和基础资料统一为：新增（47156aff000000ac）
								permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber, "47156aff000000ac"));
							} else {
								permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber, "47150e89000000ac"));
							}
						} else { //菜单上有配置，用菜单上的权限点校验
							permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber, permItem));
						}
					} else {
						// A menu with no form number shows a tip on the view and fails. No form
						// permission is checked.
						String openPageUtils_6 = ResManager.loadKDString("当前菜单未绑定单据，请前往“开发平台”重新配置。", "OpenPageUtils_6", BOS_PORTAL_PLUGIN, new Object[0]);
						view.showTipNotification(openPageUtils_6);
						permResult = PermResult.fail(openPageUtils_6);
					}
				}
			}
		}
		logger.info("checkAppMenuPermission end..., permResult:{}", permResult);
		return permResult;
	}

    /**
     * 列表过滤方案的校验
     * @param openPageContext
     * @return
     */
	private boolean checkListFilterSchemePerm(OpenPageContext openPageContext){
        Map<String, Object> map = openPageContext.getParameter();
        IFormView currentView = openPageContext.getCurrentView();

        // The "parameter" entry is a JSON string. Only a non-empty filterSchemeId in it triggers
        // checks. An absent entry, null parse result or blank id passes.
        Object para = map.get(PARAMETER);
        if (para != null) {
            Map<String, Object> parameter = (Map<String, Object>) SerializationUtils.fromJsonString(para.toString(), Map.class);
            String filterSchemeId = null;
            if (parameter != null) {
                filterSchemeId = (String) parameter.get(FILTER_SCHEME_ID);
            }
            if (StringUtils.isNotEmpty(filterSchemeId)) {
                // The scheme must still exist before its authorization is checked. Each failure
                // shows its own message and stops the open.
                if (!CardUtils.isHaveSchemeRecord(filterSchemeId)) {
                    currentView.showMessage(ResManager.loadKDString("当前方案已经被删除。", "OpenPageUtils_4", BOS_PORTAL_PLUGIN, new Object[0]));
                    return false;
                }
                if (!OpenPageUtils.isHaveSchemeAuth(filterSchemeId, RequestContext.get().getCurrUserId())) {
                    currentView.showMessage(ResManager.loadKDString("无当前方案权限。", "OpenPageUtils_5", BOS_PORTAL_PLUGIN, new Object[0]));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 展示门户传递的信息
     * @param openPageContext
     */
	private void showAppFeatureMsg(OpenPageContext openPageContext){
        IFormView mainPageView = openPageContext.getMainView();
        String appNumber = openPageContext.getAppNumber();
        IFormView currentView = openPageContext.getCurrentView();

        //未关闭消息展示时，异步展示门户活动信息
        String showMessage = (String)currentView.getFormShowParameter().getCustomParam("showMessage");
        // Only the literal custom param "false" suppresses the message. A missing param or any
        // other value shows the activity message asynchronously on the main page.
        if(!"false".equals(showMessage)){
            String mainPageId = mainPageView.getPageId();
            PortalMessageUtils.showActivityMessageAsync(mainPageId, appNumber);
        }
    }

	/**
	 * Runs the license gray check and then opens the app's main page in the way its open type
	 * asks.
	 */
	protected void showAppWithOpenType(OpenPageContext openPageContext){
        Map<String, Object> parameter = openPageContext.getParameter();
        Object isFixedApp = parameter.get("openUserFixedApp");

        AppInfo app = openPageContext.getAppInfo();
        // The license check is skipped for user-fixed-app opens. A false result means an
        // expiring-trial notice was shown. The flag is then cached per app number on the main
        // page, so doOpenMenu does not show the notice a second time.
        if(!"true".equals(isFixedApp)){
            boolean result = checkLicenseGray(openPageContext.getCurrentView(), app.getHomeNum(), app.getNumber(), app.getCloudNum());
            if(!result){
                openPageContext.getMainView().getPageCache().put("Portal_LicenseGrayNotice_" + openPageContext.getAppNumber(), "true");
            }
        }


        String openType = app.getOpenType();
        // Main form type "1" opens the app's home URL and returns without a tab or limit check. A
        // blank URL does nothing.
        if ("1".equals(app.getMainFormType())) { // 主页面为链接时，直接打开应用主页地址
            String homeURL = app.getHomeURL();
            if(StringUtils.isNotBlank(homeURL)){
                openPageContext.getCurrentView().openUrl(homeURL);
            }
            return;
        }
        // "1" opens a new window, "2" opens a modal, and any other value opens or reactivates the
        // app tab in doOpenApp.
        switch (openType) {
            case NEW_WINDOW:
                showFormWithNewWindow(openPageContext);
                break;
            case MODAL:
                showFormWithModal(openPageContext);
                break;
            default:
                doOpenApp(openPageContext);
                break;
        }
    }

    /**
     * 灰度校验
     * @param view
     * @param formNum
     * @param appNum
     * @param cloudNum
     * @return
     */
    private boolean checkLicenseGray(IFormView view, String formNum, String appNum, String cloudNum) {
        // Returns true when no notice was needed and false when an expiring notice was shown. It
        // throws when the trial has expired, which openApp catches and only logs.
        if (StringUtils.isBlank(formNum)) { // 没有绑定单据就直接跳过
            return true;
        }
        IFormView mainView = view.getMainView();
        LicenseGrayNotice notice = LicenseGrayServiceHelper
                .getExpiringGrayFeatureNotice(RequestContext.get().getCurrUserId(), formNum, appNum, cloudNum);
        LicenseGrayNotice.NoticeType noticeType = notice.getNoticeType();
        // Notice types other than UNEXPIRED and EXPIRED need no action.
        if (noticeType != LicenseGrayNotice.NoticeType.UNEXPIRED && noticeType != LicenseGrayNotice.NoticeType.EXPIRED) {
            return true;
        }
        String message = notice.getNoticeMessage();
        // The notice form opens on the main view and is pushed back through the calling view. A
        // blank message skips the form, but an EXPIRED type still throws.
        if (StringUtils.isNotBlank(message)) {
            mainView.showForm(PortalMessageUtils.createFormShowParameter(notice.getTitle(), message));
            view.sendFormAction(mainView);
        }
        if (noticeType == LicenseGrayNotice.NoticeType.EXPIRED) {// 如果试用已过期，直接抛出异常
            throw new KDException(new ErrorCode("LicenseGrayNotice EXPIRED", "LicenseGrayNotice EXPIRED"));
        }
        return false; // 授权即将到期
    }

    /**
     * 新窗页打开
     * @param openPageContext
     */
    private void showFormWithNewWindow(OpenPageContext openPageContext) {
        String appNumber = openPageContext.getAppNumber();
        IFormView currentView = openPageContext.getCurrentView();
        String formNumber = openPageContext.getFormNumber();
        // These three app numbers are opened by URL with a formId query instead of a new-window
        // form show.
        if ("devportal".equals(appNumber) || "devnew".equals(appNumber)
                || "cdp".equals(appNumber)) {// 单独处理，通过地址打开
            currentView.openUrl("?formId=" + formNumber);
        } else {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(formNumber);
            fsp.setAppId(openPageContext.getAppNumber());
            fsp.getOpenStyle().setShowType(ShowType.NewWindow);
            currentView.showForm(fsp);
        }
    }

    /**
     * 模态展示
     * @param openPageContext
     */
    private void showFormWithModal(OpenPageContext openPageContext) {
        IFormView currentView = openPageContext.getCurrentView();
        String formNumber = openPageContext.getFormNumber();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setAppId(openPageContext.getAppNumber());
        fsp.setFormId(formNumber);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        currentView.showForm(fsp);
    }

    private void doOpenApp(OpenPageContext openPageContext) {
        IFormView mainPageView = openPageContext.getMainView();
        IFormView currentView = openPageContext.getCurrentView();
        String appNumber = openPageContext.getAppNumber();
        String mainPageId = mainPageView.getPageId();
        Map<String, Object> map = openPageContext.getParameter();
        // If the main page's tab control already has an item keyed by the app number, that tab is
        // activated and the method returns. No page lookup or limit check happens.
        Tab tab = (Tab) mainPageView.getControl(TABAP);
        for (Control ctrl : tab.getItems()) {
            if (ctrl.getKey().equals(appNumber)) {
                tab.activeTab(appNumber);
                currentView.sendFormAction(mainPageView);
                return;
            }
        }

        // The app page id is the app number plus the main page id, for example "fi" + "pg1" gives
        // "fipg1". openAppPage builds the same id, so a page it created is found and reactivated
        // here.
        String appPageId = appNumber + mainPageId;
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
        if (appPageView != null) {
            activatePage(appPageId, currentView, map);
        } else { // 检查多标签是否超出限制
            // Called with isApp true. False means the subclass refused because of the tab limit,
            // and nothing opens.
            if(!limitOpenPageNumber(openPageContext, true)){
                return;
            }

            openAppPage(openPageContext);
            // If the map names another page, that session view's parameter is moved into the new
            // app page. Its root and parent ids are set to the main and app pages, and a random
            // 16-digit suffix is added to its page id so it doesn't clash with the page it came
            // from.
            Object newWindosPageId = map.get("newWindosPageId");
            if (newWindosPageId != null) {
                appPageView = mainPageView.getViewNoPlugin(appPageId); // 需要再获取一次，openApp的时候会生成appPageView
                if (appPageView != null) {
                    IFormView formView = SessionManager.getCurrent().getView(newWindosPageId.toString());
                    if (formView != null) {
                        FormShowParameter formShowParameter = formView.getFormShowParameter();
                        // 记录根页面ID和父页面ID信息
                        formShowParameter.setRootPageId(mainPageId);
                        formShowParameter.setParentPageId(appPageId);
                        formShowParameter.setPageId(formShowParameter.getPageId() + kd.bos.util.StringUtils.randomNumber(16));
                        appPageView.showForm(formShowParameter);
                        currentView.sendFormAction(appPageView);
                    }
                }
            }
            // The tab count is raised only when the app page really exists after openAppPage.
            // openAppPage can return without opening when map entries are missing.
            appPageView = mainPageView.getViewNoPlugin(appPageId); // 需要再获取一次，openApp的时候会生成appPageView
            if (appPageView != null) {
                OpenPageUtils.homePageTabCount(currentView,true); // 增加标签数
            }
        }
    }

    /**
     * 打开菜单过程校验
     * @param openPageContext
     */
    protected void doOpenMenu(OpenPageContext openPageContext){
        Map<String, Object> map = openPageContext.getParameter();
        String menuId = openPageContext.getMenuId();
        boolean isAppHome = openPageContext.isAppHome();
        // A null menu id or an app-home request means only the app page was wanted, so no menu
        // page opens.
        if (menuId == null || isAppHome) {
            return ;
        }

        AppInfo appInfo = openPageContext.getAppInfo();
        if ("1".equals(appInfo.getMainFormType())) { // 主页面为链接时不打开菜单页面
            return;
        }

        // Skips the notice when showAppWithOpenType already showed an expiring notice for this
        // app. checkLicenseGray can still throw here for an expired trial.
        String data = openPageContext.getMainView().getPageCache().get("Portal_LicenseGrayNotice_" + openPageContext.getAppNumber());
        if(!"true".equals(data)){
            checkLicenseGray(openPageContext.getCurrentView(), (String) map.get(FORMNUMBER), appInfo.getNumber(), appInfo.getCloudNum());
        }

        String markId = menuId;
        Object parameterStr = map.get(PARAMETER);

        // The mark must match the one openMenuPage uses. If they differ, an open menu would not be
        // found and would be opened again.
        if (parameterStr != null) { // 列表方案id获取
            Map<String, Object> parameter = (Map<String, Object>) SerializationUtils.fromJsonString(parameterStr.toString(), Map.class);
            String filterSchemeId = null;
            if (parameter != null) {
                filterSchemeId = (String) parameter.get(FILTER_SCHEME_ID);
            }
            if (StringUtils.isNotEmpty(filterSchemeId)) {
                markId = menuId + SPLIT_STR + filterSchemeId;
            }
        }

        IFormView mainView = openPageContext.getMainView();
        String mainPageId = mainView.getPageId();
        // An existing menu page is reactivated. Otherwise the tab limit is checked with isApp
        // false before the page is built.
        String menuPageId = markId + mainPageId;
        IFormView view = mainView.getViewNoPlugin(menuPageId);
        if (view != null) {
            activatePage(menuPageId, openPageContext.getCurrentView(),map);
        } else {
            if(!limitOpenPageNumber(openPageContext, false)){ // 检查多标签是否超出限制，如果超出限制，不打开并给出提示
                return;
            }
            openMenuPage(openPageContext);
        }
    }

    /**
     * 激活
     * @param pageID
     * @param view
     * @param map
     */
    private void activatePage(String pageID, IFormView view, Map<String, Object> map) {
        // Views of wftask or of the listed Yunzhijia apps are fetched with getView instead of
        // getViewNoPlugin and are refreshed with updateView after activation.
        List<String> yzjAppList = YzjAppEnum.getAllBosAppNum();
        Object yzjAppIdObj = map.get("yzjAppId");
        String zyjAppId = "";
        if (!ObjectUtils.isEmpty(yzjAppIdObj)) {
            zyjAppId = (String) yzjAppIdObj;
        }
        // The part before the first "root" in the page id is only written to the debug log.
        String menuId = pageID.split("root")[0];
        IFormView childView = view.getViewNoPlugin(pageID);
        if (childView != null && WFTASK.equals(childView.getFormShowParameter().getAppId())) {
            childView = view.getView(pageID);
        }
        if (yzjAppList.contains(zyjAppId)) {
            childView = view.getView(pageID);
        }
        if (childView != null) {
            // Nothing is done when the found view is the calling view itself.
            if (!view.getPageId().equalsIgnoreCase(childView.getPageId())) {
                Map<String, Object> customparameters = (HashMap<String, Object>) map.get(CUSTOMPARAMETERS);
                // The four routing params are cleared first and then copied from the request's
                // customparameters when present. Values from an earlier open therefore never carry
                // over to this activation.
                childView.getFormShowParameter().getCustomParams().remove(MESSAGE_ID);
                childView.getFormShowParameter().getCustomParams().remove(TAB_TYPE);
                childView.getFormShowParameter().getCustomParams().remove(OPEN_PAGE);
                childView.getFormShowParameter().getCustomParams().remove(BILL_FORM_ID);
                if (customparameters != null) {
                    if (customparameters.get(MESSAGE_ID) != null) {
                        childView.getFormShowParameter().setCustomParam(MESSAGE_ID, customparameters.get(MESSAGE_ID));
                    }
                    if (customparameters.get(TAB_TYPE) != null) {
                        childView.getFormShowParameter().setCustomParam(TAB_TYPE, customparameters.get(TAB_TYPE));
                    }
                    if (customparameters.get(OPEN_PAGE) != null) {
                        childView.getFormShowParameter().setCustomParam(OPEN_PAGE, customparameters.get(OPEN_PAGE));
                    }
                    if (customparameters.get(BILL_FORM_ID) != null) {
                        childView.getFormShowParameter().setCustomParam(BILL_FORM_ID, customparameters.get(BILL_FORM_ID));
                    }

                }
                childView.getFormShowParameter().setHasRight(true);

                childView.activate();

                //设置新门户的应用菜单选中状态
                newPortalSelectAppTab(childView);

                if (WFTASK.equals(childView.getFormShowParameter().getAppId())) {
                    childView.updateView();
                }
                if (yzjAppList.contains(zyjAppId)) {
                    childView.updateView();
                }
                view.sendFormAction(childView);
                //记录操作信息
                String userId = RequestContext.get().getUserId();
                String time = new SimpleDateFormat(YYY_MM_DD_HH_MM_SS).format(new Date(System.currentTimeMillis()));
                String debugInfo = "the ending of click APP debug info is: ---userID:"+
                        userId+TIME+ time+"---menuId Or appId:"+menuId+"---PageID"+pageID;
                logger.debug(debugInfo);
            }
        } else {
            // A missing child view is reported as a session timeout that needs a fresh login.
            view.showTipNotification(ResManager.loadKDString("系统已超时，请刷新重新登录。", "OpenPageUtils_10", BOS_PORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * 应用页面打开
     * @param openPageContext
     */
    private void openAppPage(OpenPageContext openPageContext) {
        Map<String, Object> map = openPageContext.getParameter();
        // Without appname, appmainnumber and view the open is only logged and no page appears. The
        // caller's later lookup then finds no app page.
        if (map.get(APPNAME) == null || map.get(APPMAINNUMBER) == null || map.get("view") == null) {
            logger.info("OpenPageUtils----openAppPage----appmainnumber or view in map is null [105]");
        } else {
            IFormView view = (IFormView) map.get("view");
            // Throws a KDException when neither the main view nor the root page view can be found.
            IFormView mainPageView = getMainPageView(view);
            String mainPageID = mainPageView.getPageId();
            String appName = map.get(APPNAME).toString();
            String cloudName = getCloudName(mainPageView, openPageContext.getAppInfo().getCloudId());
            String appMainNumber = map.get(APPMAINNUMBER).toString();
            Map<String, Object> customMap = new HashMap<String, Object>();
            String appNumber = openPageContext.getAppNumber();
            // Custom params start with app id, name and optional image URL. The request's
            // customparameters are added after them and win on equal keys.
            customMap.put(APPID, appNumber);
            customMap.put(APPNAME, appName);
            Object imageUrl = map.get(APPIMAGEURL);
            if (imageUrl != null) {
                customMap.put(APPIMAGEURL, getAppImgUrl(imageUrl.toString()));
            }

            Map<String, Object> params = (Map<String, Object>) map.get(CUSTOMPARAMETERS);
            if (params != null) {
                customMap.putAll(params);
            }
            // Same id that doOpenApp looks up, so the next open of this app reactivates this page.
            String appPageID = appNumber + mainPageID;
            FormShowParameter para = new FormShowParameter();
            para.setAppId(appNumber);
            para.setCustomParams(customMap);
            para.getOpenStyle().setTargetKey(TABAP);
            para.getOpenStyle().setShowType(ShowType.NewTabPage);
            para.setFormId(appMainNumber);
            para.setCaption(appName);
            para.setClientParam("cloudName", cloudName);
            para.setPageId(appPageID);
            para.setHasRight(true);
            para.setInvokeTimeout(300);
            if("true".equals(map.get("noSwitchFocus"))){
                para.getOpenStyle().setNoSwitchFocus(true);
            }
            setBrandUpApp(view);
            // If the calling view is the main page it shows the form directly. Otherwise the form
            // goes on the main page and the action is pushed through the calling view.
            if (mainPageView.getPageId().equals(view.getPageId())) {
                view.showForm(para);
            } else {
                mainPageView.showForm(para);
                view.sendFormAction(mainPageView);
            }

            String userId = RequestContext.get().getUserId();
            String time = new SimpleDateFormat(YYY_MM_DD_HH_MM_SS).format(new Date(System.currentTimeMillis()));
            String debugInfo = "the ending of click APP debug info is: ---userID:"+
                    userId+TIME+ time+"---appID:"+appNumber+"---appName:"+appName+
                    "---appPageID:"+appPageID;
            logger.debug(debugInfo);
        }
    }
    
    /**
     * Looks up the app's cloud name for the current locale from the main page's cache.
     */
    private String getCloudName(IFormView mainPageView, String cloudId) {
        String cloudName = "";
        // The cache entry holds compressed JSON mapping cloud ids to locale name maps. Each entry
        // is turned back into JSON and parsed as a LocaleString.
        String cloudMapCache = PortalUsableFuncUtil.decompressJson(mainPageView.getPageCache().get("schemeCloudNumAndNameNew"));
        if(org.apache.commons.lang3.StringUtils.isNotBlank(cloudMapCache)) {
            Map<String,Object> cloudMap = (Map<String,Object>) SerializationUtils.fromJsonString(cloudMapCache, Map.class);
            Object cloud = cloudMap.get(cloudId);
            if(cloud != null) {
                try {
                    String localName = JSONArray.toJSONString(cloud);
                    LocaleString  localeString = (LocaleString)SerializationUtils.fromJsonString(localName, LocaleString.class);
                    // A missing cache, an unknown cloud id or a parse failure all leave the name
                    // as "".
                    cloudName = localeString.getLocaleValue();
                } catch (Exception e) {
                    DisCardUtil.discard();
                }
            }
        }
        return cloudName;
    }

    /**
     * 菜单页面打开
     * @param openPageContext
     */
    private void openMenuPage(OpenPageContext openPageContext) {
        Map<String, Object> map = openPageContext.getParameter();
        String appNumber = openPageContext.getAppNumber();
        String menuId = openPageContext.getMenuId();
        IFormView mainPageView = openPageContext.getMainView();

        // The "view" entry is required. Without it nothing opens, not even a link menu.
        IFormView view = (IFormView)map.get("view");
        if(view == null){
            logger.info("OpenPageUtils----openMenuPage----view in map is error [143]");
            return;
        }

        AppMenuInfo appMenuInfo = openPageContext.getAppMenuInfo();
        // Link menus open their URL in a page of their own and skip form parameters and tracing.
        if (Objects.nonNull(appMenuInfo) && "link".equals(appMenuInfo.getMenuType())) {
            openUrlWhenTypeIsUrl(openPageContext);
            return;
        }

        Map<String, Object> parameter = new HashMap<String, Object>();
        Object parameterStr = map.get(PARAMETER);
        // Starts as an empty map and is replaced by the parsed JSON when present. A null parse
        // result leaves filterSchemeId null and passes null on to showFormParameter.
        if(parameterStr!=null) {
        	 parameter = (Map<String, Object>) SerializationUtils.fromJsonString(parameterStr.toString(), Map.class);
        }
        
        String filterSchemeId = null;
        if (parameter != null) {
            filterSchemeId = (String) parameter.get(FILTER_SCHEME_ID);
        }
        String markId;
        if (StringUtils.isNotEmpty(filterSchemeId)) {
            markId = menuId + SPLIT_STR + filterSchemeId;
        } else {
            markId = menuId;
        }
        String menuPageId = markId + mainPageView.getPageId();

        boolean existView = mainPageView.existView(menuPageId);
        // When the main page already has a view with this id, a random 16-digit suffix makes the
        // new id unique. For example "m1pg1" becomes "m1pg1_" plus the digits.
        if(existView) {
            //同一个菜单多次打开，此处特殊处理，保证打开后的pageid不重复
            menuPageId += "_" + kd.bos.login.utils.StringUtils.randomNumber(16);
        }

        Object objNumber = map.get(FORMNUMBER);
        if (objNumber == null) {
            logger.info("OpenPageUtils----openMenuPage----form number is null [144]");
        } else {
            String formNumber = objNumber.toString();
            Object objParamType = map.get(PARAMETERTYPE);
            String parameterType = null;
            if (objParamType == null) {
                // A missing parameter type defaults to a plain form.
                parameterType = "FormShowParameter";
            } else {
                parameterType = objParamType.toString();
            }
            FormShowParameter fsp = showFormParameter(formNumber, parameterType, parameter, map);
            fsp.setHasRight(true);
            fsp.setAppId(appNumber);
            Map<String, Object> params = (Map<String, Object>) map.get(CUSTOMPARAMETERS);

            // The request's customparameters replace, not merge with, the custom params set by
            // showFormParameter.
            if (params != null) {
                fsp.setCustomParams(params);
            }

            Map<String, Object> customMap = fsp.getCustomParams();
            if(customMap == null){
                customMap = new HashMap<String, Object>();
            }

            // 带isAIVoiceRequest参数时，处理智能语音界面全屏展示；
            Boolean isAIVoiceRequest = (Boolean) customMap.get("isAIVoiceRequest");
            // AI voice requests add a full-screen flag to the open style's params and keep any
            // params already there.
            if (isAIVoiceRequest!=null && isAIVoiceRequest) {
                Map<String, String> openStyleCustParam = fsp.getOpenStyle().getCustParam()!=null ? fsp.getOpenStyle().getCustParam() : new HashMap<>();
                openStyleCustParam.put("isFullScreen","true");
                fsp.getOpenStyle().setCustParam(openStyleCustParam);
            }

            // A menu configured as Modal overrides the show type chosen in showFormParameter, but
            // keeps its target key.
            if(appMenuInfo!=null && "Modal".equals(appMenuInfo.getOpenType())){
                fsp.getOpenStyle().setShowType(ShowType.Modal);
            }

            // appid is always overwritten with the app number. menuId is set only when the custom
            // params don't already carry one.
            customMap.put("appid", appNumber);
            customMap.putIfAbsent("menuId", menuId);
            fsp.setCustomParams(customMap);
            fsp.setPageId(menuPageId);

            showMenuPage(openPageContext, fsp);

            // Menu tracing runs on a pool thread, and its failures are only logged.
            traceMenu(appNumber, menuId, formNumber);

            //debug info
            String userId = RequestContext.get().getUserId();
            String time = new SimpleDateFormat(YYY_MM_DD_HH_MM_SS).format(new Date(System.currentTimeMillis()));
            String debugInfo = "the ending of click MENU debug info is: ---userID:"+
                    userId+TIME+ time+"---menuID:"+menuId+"---menuPageID:"+menuPageId;
            logger.debug(debugInfo);


            // Records the opened menu on a pool thread that carries the request context, so the
            // page open does not wait for it.
            JSONObject menuInfo = new JSONObject();
            menuInfo.put("type","menu");
            menuInfo.put("id",menuId);
            menuInfo.put("name",map.get("menuname"));
            menuInfo.put("appid",appNumber);
            menuInfo.put("appname",openPageContext.getAppName());
            CollectAppAndMenuUtil menuThread = new CollectAppAndMenuUtil(RequestContext.get(), menuInfo);
            SvcThreadPools.executeIncludeRequestContext(menuThread, SvcTaskType.PORTAL_COMMON_TASK);
        }
    }

    /**
     * Opens a link menu's URL inside the bos_open_url form as a new tab page.
     */
    private boolean openUrlWhenTypeIsUrl(OpenPageContext openPageContext){
        AppMenuInfo menu = openPageContext.getAppMenuInfo();
        IFormView currentView = openPageContext.getCurrentView();
        if (menu == null) {
            return false;
        }
        String linkUrl = menu.getLinkUrl();
        // An empty link shows a configuration message and opens nothing.
        if (StringUtils.isEmpty(linkUrl)) {
            currentView.showMessage(ResManager.loadKDString("找不到菜单页面，请检查菜单配置。", "OpenPageUtils_14", BOS_PORTAL_PLUGIN, new Object[0]));
            return false;
        }

        FormShowParameter fsp = new FormShowParameter();
        IFormView mainPageView = openPageContext.getMainView();
        // Unlike form menus, the id is the menu id plus the main page id with no filter mark or
        // random suffix.
        String pageId = menu.getId()+mainPageView.getPageId();
        fsp.setCaption(menu.getName().getLocaleValue());
        fsp.setPageId(pageId);
        fsp.setCustomParam("linkUrl", linkUrl);
        fsp.setFormId("bos_open_url");
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.getOpenStyle().setTargetKey(getShowFormTargetKey());

        showMenuPage(openPageContext, fsp);
        return true;
    }

    /**
     * 校验是否为禁用应用
     *
     * @param appId
     * @return
     */
    private boolean checkIsDisableApp(String appId) {
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        // A null set from the service counts as no disabled apps.
        return disabledAppIds != null && disabledAppIds.contains(appId);
    }

    /**
     * 多标签页是否打开上限控制。
     * @param openPageContext
     * @param isApp
     * @return true 表示可以打开，false表示超出限制不允许打开
     */
    protected abstract boolean limitOpenPageNumber(OpenPageContext openPageContext, boolean isApp);

    private String getAppImgUrl(String url) {
        // An empty URL falls back to the default entrance icon. A leading slash is dropped when
        // more follows, so "/img/a.png" becomes "img/a.png" while "/" stays as is.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(url)) {
            return "icons/pc/entrance/default_48_48.png";
        }
        if (url.startsWith("/") && url.length() > 1) {
            return url.substring(1);
        }
        return url;
    }

    /**
     * 品牌应用不隐藏首页标签
     * @param view
     */
    private void setBrandUpApp(IFormView view) {
        if (view != null) {
            // Reads the calling view's appNumber param. When BrandUpEnum knows that number, the
            // view is told not to hide its home tab before the app page opens.
            String appNumber = (String) view.getFormShowParameter().getCustomParam("appNumber");
            if(kd.bos.util.StringUtils.isNotEmpty(appNumber) && BrandUpEnum.getAppNumbers(appNumber) != null) {
                view.getFormShowParameter().setCustomParam("isHideHomeTab", false);
            }
        }
    }

    /**
     * 新门户中模块选中状态变化
     *
     * @param formView
     */
    private void newPortalSelectAppTab(IFormView formView) {
        RequestContext rc = RequestContext.get();
        // Applies only to users whose personal setting is the new portal.
        boolean isNewPortal = NewPortalService.isPersonalSettingNewPortal(rc.getCurrUserId(), rc.getAccountId());
        if (!isNewPortal) {
            return;
        }

        // For any app but wftask, the view's "_submaintab_" tab is switched to "appmiantab". Views
        // without that control are left as they are.
        if (!WFTASK.equals(formView.getFormShowParameter().getAppId())) {
            Tab tab = (Tab) formView.getControl("_submaintab_");
            if (tab != null) {
                tab.activeTab("appmiantab");// 切换到应用tab下
            }
        }
    }

	/**
	 * Builds the menu's FormShowParameter from the parameter map, copies matching map keys into
	 * its fields by reflection, and then chooses its show type.
	 */
	private FormShowParameter showFormParameter(String formNumber, String parameterType,
			Map<String, Object> parameter, Map<String, Object> map) {
		FormShowParameter sp;
		// For a list with no billFormId, the form's entity type is loaded. When it is a bill
		// entity type, the form number itself becomes billFormId. The id "empty" skips the lookup.
		if ("ListShowParameter".equalsIgnoreCase(parameterType) && Objects.nonNull(parameter)) {
			parameter.put("type", "list");
			String billFormId = (String) parameter.get(BILL_FORM_ID);
			if (billFormId == null) {
				String entityId = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
				if (!"empty".equalsIgnoreCase(entityId)) {
					MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
					if (dt instanceof BillEntityType) {
						parameter.put(BILL_FORM_ID, formNumber);
					}
				}
			}
			sp = FormShowParameter.createFormShowParameter(parameter);
		} else {
			// Non-list forms default formId to the menu's form number when the map has none. A
			// null map is passed to createFormShowParameter as it is.
			if (Objects.nonNull(parameter) && parameter.get("formId") == null) {
				parameter.put("formId", formNumber);
			}
			sp = FormShowParameter.createFormShowParameter(parameter);
		}
		setParameterValue(sp, parameter);
		if (Objects.isNull(parameter))
			return sp;
		// isModal "1" gives a modal without a title, and "0" a new tab page. Any other value falls
		// back to the request's openType, where "Modal" gives a modal and anything else a new tab
		// page.
		String isModal = (String) parameter.get("isModal");
		if (NEW_WINDOW.equals(isModal)) {
			sp.getOpenStyle().setShowType(ShowType.Modal);
			sp.setShowTitle(false);
		} else if ("0".equals(isModal)) {
			sp.getOpenStyle().setShowType(ShowType.NewTabPage);
			sp.getOpenStyle().setTargetKey(getShowFormTargetKey());
		} else {
			Object openType = null;
			if(map != null){
				openType = map.get("openType");
			}
			String openTypeStr = null;
			if (openType != null) {
				openTypeStr = openType.toString();
			}
			if ("Modal".equals(openTypeStr)) {
				sp.getOpenStyle().setShowType(ShowType.Modal);
			} else {
				sp.getOpenStyle().setShowType(ShowType.NewTabPage);
				sp.getOpenStyle().setTargetKey(getShowFormTargetKey());
			}
		}
		// The whole parameter map becomes the custom params, including keys already copied into
		// fields.
		sp.setCustomParams(parameter);
		return sp;
	}

	private void setParameterValue(FormShowParameter showParameter, Map<String, Object> params) {
		if (params != null) {
			Class<?> clazz = showParameter.getClass();
			try {
				// The first field that fails conversion stops the copy of all later fields. The
				// error is logged and the partly filled parameter is still used.
				exeClass(showParameter, params, clazz);
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void exeClass(FormShowParameter showParameter, Map<String, Object> params, Class<?> clazz)
			throws IllegalArgumentException, IllegalAccessException {
		// Walks from the runtime class up its superclasses to Object. Each class's declared
		// non-final fields are matched case-insensitively against the map keys, and only the first
		// matching key is used.
		if (clazz == Object.class)
			return;
		Field[] fields = clazz.getDeclaredFields();

		for (Field field : fields) {
			// 过滤掉final修饰的字段
			if (Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			String paramName = field.getName();
			String type = field.getGenericType().getTypeName();
			// 只按第一个同名（忽略大小写）的参数赋值
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				String pName = entry.getKey();
				// A "status" key must hold a numeric string, which is turned into an
				// OperationStatus.
				if ("status".equalsIgnoreCase(pName) && paramName.equalsIgnoreCase(pName)) {
					int paramValue = Integer.parseInt((String) entry.getValue());
					field.set(showParameter, OperationStatus.forValue(paramValue));
					break;
				} else if ("listFilterParameter".equalsIgnoreCase(pName) && paramName.equalsIgnoreCase(pName)) {
					String paramValue = (String) params.get(pName);
					ListFilterParameter filterParameter = new ListFilterParameter();
					filterParameter.setQFilter(paramValue);
					field.set(showParameter, filterParameter);
					break;
				} else if (paramName.equalsIgnoreCase(pName)) {
					String paramValue = "";
					// LinkedHashMap values are read as locale maps and reduced to the current
					// locale's text. Other non-string values become "".
					if (params.get(pName) instanceof LinkedHashMap) {
						@SuppressWarnings("rawtypes")
						LinkedHashMap paramLinkedHashMap = (LinkedHashMap) params.get(pName);
						LocaleString captionName = LocaleString.fromMap(paramLinkedHashMap);
						paramValue = captionName.getLocaleValue();
					} else if (params.get(pName) instanceof String) {
						paramValue = (String) params.get(pName);
					}
					// Converts by the suffix of the field's generic type name. "Object" is tested
					// first, and types matching no suffix are left alone. Example: an int field
					// given "12" is set to 12, while "" makes parseInt throw, which ends the copy
					// in setParameterValue.
					if (type.endsWith("Object"))
						field.set(showParameter, paramValue);
					else if (type.endsWith("String"))
						field.set(showParameter, paramValue);
					else if (type.endsWith("int") || type.endsWith("Integer"))
						field.set(showParameter, Integer.parseInt(paramValue));
					else if (type.endsWith("double") || type.endsWith("Double"))
						field.set(showParameter, Double.parseDouble(paramValue));
					else if (type.endsWith("boolean") || type.endsWith("Boolean"))
						field.set(showParameter, Boolean.parseBoolean(paramValue));
					else if (type.endsWith("float") || type.endsWith("Float"))
						field.set(showParameter, Float.parseFloat(paramValue));
					else if (type.endsWith("short") || type.endsWith("Short"))
						field.set(showParameter, Short.parseShort(paramValue));
					else if (type.endsWith("long") || type.endsWith("Long"))
						field.set(showParameter, Long.parseLong(paramValue));
					else if (type.endsWith("byte") || type.endsWith("Byte"))
						field.set(showParameter, Byte.parseByte(paramValue));
					else if (type.endsWith("Map<java.lang.String, java.lang.Object>")) {
						field.set(showParameter, (Map<String, Object>) SerializationUtils.fromJsonString(paramValue, Map.class));
					}
					break;
				}
			}
		}
		// Subclass fields are set before superclass fields, so a name declared in both is assigned
		// twice.
		Class<?> clazzs = clazz.getSuperclass();
		exeClass(showParameter, params, clazzs);
	}

    private void traceMenu(String appNumber, String menuid, String formNumber) {
        // Runs on the portal pool with the current request context. Any failure is only logged, so
        // the already shown menu is not affected.
        SvcThreadPools.execute(
                () -> {
                    try {
                        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
                        MenuTraceService menuTraceService = (MenuTraceService) BeanUtils
                                .getBean("kd.bos.ais.core.sync.AisMenuTraceServiceImpl");
                        menuTraceService.traceMenu(app.getCloudId(), appNumber, formNumber, menuid, true,
                                null, null);
                    } catch (Exception e) {
                        logger.info("traceMenu error", e);
                    }
                }, SvcTaskType.PORTAL_COMMON_TASK, RequestContext.get());
    }

    private IFormView getMainPageView(IFormView myappView) {
        // When the view has no main view, it falls back to the view registered under its root page
        // id, and throws if that is missing too.
        IFormView mainPageView = myappView.getMainView();
        if (mainPageView == null) {
            logger.info("OpenPageUtils----openApp----mainView is null");
            String rootPageId = myappView.getFormShowParameter().getRootPageId();
            mainPageView = myappView.getView(rootPageId);
            if (mainPageView == null) {
                throw new KDException(new ErrorCode("mainView is null", "mainView is null"));
            }
        }
        return mainPageView;
    }

	/**
	 * openApp calls this after the permission checks and the activity message, and before
	 * recording the app's current menu.
	 */
	protected abstract void openAppMenuProcess(OpenPageContext openPageContext);
}
