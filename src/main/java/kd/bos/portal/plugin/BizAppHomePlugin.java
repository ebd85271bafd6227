/*
 * Runs the home page of one business app inside the portal: it builds the navigation tree from the
 * menus the current user may open, marks the user's favourite menus, and routes clicks from the
 * tree, the sub-tab control, the toolbar and the new-feature panel. afterCreateNewData builds the
 * tree, then afterBindData loads favourites and pushes flags (help, team work, insight, hidden
 * nav) into the sub-tab control's metadata. The page cache holds state shared between requests:
 * the feature URL keyed by page id, the share-form JSON and the list of showable menus. Client
 * callbacks registered during these lifecycle steps come back on a later round trip to show the
 * feature panel and product messages.
 */
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabOperationEvent;
import kd.bos.form.control.events.TabOperationListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.pluginnew.common.BizAppHomeAbstract;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalMessageUtils;
import kd.bos.portal.util.ShortCutUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.sysint.cache.PortalAppFeaturesCache;
import kd.bos.url.UrlService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.reflect.MethodUtils;

/**
 * One instance acts as the tab select, tab close, tab reopen and tree click listener; it only
 * receives these events after registerListener has attached it to the controls.
 */
public class BizAppHomePlugin extends BizAppHomeAbstract implements TabSelectListener, TreeMenuClickListener, TabCloseListener, TabOperationListener {
	/**
	 * Key of the Tab control that holds the pages opened from this app; it is also sent to the
	 * client as the target key for hot questions.
	 */
	public static final String SUBMAINTAB = "_submaintab_";
	public static final String VIEWFEATURE = "viewfeature";
	public static final String APPFEATUREFLEXPANEL = "appfeatureflexpanel";
	public static final String SHOW_TEAM_WORK = "showTeamWork";
	public static final String APPID = "appid";
	public static final String TITLE = "title";
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	public static final String PICTUREFIELD = "picturefield";
	public static final String PAGE_ID = "pageId";
	public static final String QING = "&qing";

	public static final String QING_MENU_ID = "qingMenuId";
	public static final String QING_MENU_NAME = "qingMenuName";
	public static final String IMAGE_URL = "imageUrl";
	public static final String PARENT_ID = "parentId";

	public static final String SHOW_INSIGHT = "showInsight";
	public static final String IS_ENABLE_AI_INSIGHT = "is_enable_ai_insight";
	public static final String CONTROL_KEY = "controlKey";

	/**
	 * Key of the fixed main tab; when it is the current tab, no bill form is resolved from an
	 * opened page.
	 */
	public static final String APPMIANTAB = "appmiantab";
	/**
	 * 如果是单据页签，billFormId表示对应单据的FormId
	 */
	public static final String BILL_FORM_ID = "billFormId";

	/** 单据分享，data参数常量 **/
	public static final String BILL_NAME = "billName";
	public static final String USERNAME = "username";
	public static final String TYPE_NAME = "typeName";
	/** 单据分享的表格ID **/
	public static final String TO_SHARE_FORM = "toShareForm";
	/** 单据分享带如表单的参数，表格ID **/
	public static final String SHARE_FORM_ID = "shareFormId";
	/** 单据分享带如表单的参数，主页面的页面id **/
	public static final String SHARE_PK_ID = "sharePkId";
	/** 单据分享带如表单的参数，单据名称 **/
	public static final String SHARE_BILL_NAME = "shareBillName";
	/**
	 * Key of the floating menu control; its top offset is changed only when the page sits inside
	 * the new portal form.
	 */
	public static final String FLOATMENU = "floatmenu";

	/**
	 * Key of the TreeMenu that shows the app's menu tree and the favourite marks.
	 */
	private static final String CONS_NAVIGATIONBAR = "navigationbar";
	/**
	 * Callback name registered at the end of afterBindData and answered in clientCallBack by
	 * showing product messages.
	 */
	private static final String CLIENT_BACK_PRODUCT_PUSH_MSG_NOTICE = "productPushMsgNotice";

	/**
	 * Created in initialize over this page's cache; getAppItems uses it, so it must exist before
	 * afterCreateNewData builds the tree.
	 */
	private PortalMenuService menuService;

	@Override
	public void initialize() {
		menuService = new PortalMenuService(this.getPageCache());
	}

	@Override
	public void registerListener(EventObject e) {
		// The base class registers its own listeners first; the registrations below only add to
		// them.
		super.registerListener(e);

		TreeMenu navigationBar = this.getView().getControl(CONS_NAVIGATIONBAR);
		if (navigationBar != null) {
			navigationBar.addTreeMenuClickListener(this);
		}

		// Clicks on the navigation bar reach click(); because its key matches none of the named
		// branches there, they go to menuMarkClick, which handles favourite toggling.
		this.addClickListeners(new String[] { CONS_NAVIGATIONBAR });

		// tab listener
		Tab apptabs = this.getView().getControl(BizAppHomePlugin.SUBMAINTAB);
		if (apptabs != null) {
			apptabs.addTabSelectListener(this);
			// Clicks on the tab control carry a params map whose controlKey is dispatched by
			// appTabClick.
			apptabs.addClickListener(this);
			apptabs.addTabCloseListener(this);
			/**
			 * 历史页签点击事件
			 */
			apptabs.addTabReOpenListener(this);
		}

		this.addItemClickListeners(new String[] { "toolbarap" });
		this.addClickListeners(new String[] { VIEWFEATURE });
		this.addClickListeners(new String[] { "closeAppFeature" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 注册新特性相关事件
		this.getView().addClientCallBack("handleAppFeature");
		// The feature panel stays hidden until handleAppFeature, run through the callback just
		// registered, finds a feature the user has not yet dismissed.
		this.getView().setVisible(Boolean.FALSE, APPFEATUREFLEXPANEL);

		// Only the app's own menus are rendered here; the second argument is null, so no extra
		// menu array is merged.
		JSONArray menus = getMenuArray();
		this.renderNavigation(menus, null);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Favourites are stored per user and app, so both ids are needed to load the marks for
		// this page.
		long userId = RequestContext.get().getCurrUserId();
		String appNum = this.getView().getFormShowParameter().getAppId();
		List<String> markedMenuList = loadUserMarkedMenus(userId, appNum);

		TreeMenu treeMenu = (TreeMenu) this.getControl(CONS_NAVIGATIONBAR);
		// The control may be missing from the layout; marks are then skipped, with no error.
		if (treeMenu != null) {
			treeMenu.setTreeMenusMarked(markedMenuList);
		}
		// 知识搜索参数未设置时默认显示帮助
		Map<String, Object> map = new HashMap<String, Object>();
		Object isSearch = BaseAppParameterServiceHelper.getParameterFromCache("knowledge_search");
		// Help is shown when the parameter is unset or its text parses as true; any other value,
		// for example "false" or "no", leaves showHelp out of the map.
		if (isSearch == null || Boolean.parseBoolean(isSearch.toString())) {
			map.put("showHelp", Boolean.TRUE);
		}
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		Map<String, Object> sysParams = ParametersUtils.getCommonParameters(currentCenter);
		// Both flags start false so the client always receives a definite value; the checks below
		// can only switch them on.
		map.put("showTeamWork", false);
		map.put("showInsight", false);
		if (sysParams != null) {
			// Only a Boolean true enables team work; a String "true" or a missing value leaves it
			// off.
			if (sysParams.get("is_enable_team_work") instanceof Boolean
					&& (Boolean) sysParams.get("is_enable_team_work")) {
				map.put("showTeamWork", true);
			}
			boolean isOEM = DevVerifyServiceHelper.isOEMEnv();
			// Insight is shown outside OEM environments when the parameter is absent or is Boolean
			// true; for example null gives true, Boolean false gives false, and the String "true"
			// gives false because it fails the instanceof test.
			if (!isOEM && (sysParams.get(IS_ENABLE_AI_INSIGHT) == null
					|| (sysParams.get(IS_ENABLE_AI_INSIGHT) instanceof Boolean
							&& (Boolean) sysParams.get(IS_ENABLE_AI_INSIGHT)))) {
				map.put(SHOW_INSIGHT, true);
			}
		}

		try {
			// The ssc app always hides insight, whatever the system parameters say; an exception
			// while reading the app id is only logged and leaves the flag as already set.
			if (null != this.getView().getFormShowParameter()
					&& StringUtils.isNotEmpty(this.getView().getFormShowParameter().getAppId())
					&& "ssc".equals(this.getView().getFormShowParameter().getAppId())) {
				map.put(SHOW_INSIGHT, false);
			}
		} catch (Exception e1) {
			logger.info("getAppId error", e1);
		}

		// 获取父页面ID
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		String newPortalForm = PortalMainFormServiceHelper.getNewPortalForm();
		// When the parent page is the new portal form, navigation is hidden here and
		// updateFloatMenuUi moves the float menu for the same condition.
		if (newPortalForm.equals(parentFormId)) {
			// 门户布局显示调整
			map.put("hideNav", Boolean.TRUE);
		}

		// All flags gathered above are sent in one metadata update of the sub-tab control.
		this.getView().updateControlMetadata(SUBMAINTAB, map);
		updateFloatMenuUi();
		// 产品消息
		this.getView().addClientCallBack(CLIENT_BACK_PRODUCT_PUSH_MSG_NOTICE);
	}

	/**
	 * Applies the float-menu offset only under the new portal form; in any other parent the float
	 * menu keeps its layout value.
	 */
	private void updateFloatMenuUi() {
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		String newPortalForm = PortalMainFormServiceHelper.getNewPortalForm();
		// 获取父页面ID
		if (newPortalForm.equals(parentFormId)) {
			Map<String, Object> floatMap = new HashMap<String, Object>();
			floatMap.put("top", "58");
			this.getView().updateControlMetadata(FLOATMENU, floatMap);
		}
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		// Dispatches on the callback name; names not listed here are ignored without any message.
		if ("helpInfo_article".equals(e.getName())) {
			getHelpInfo("article");
		} else if ("helpInfo_course".equals(e.getName())) {
			getHelpInfo("course");
		} else if ("handleAppFeature".equals(e.getName())) {
			this.handleAppFeature();
		} else if (kd.bos.dataentity.utils.StringUtils.equals(CLIENT_BACK_PRODUCT_PUSH_MSG_NOTICE, e.getName())) {
			this.showProductPushMsgNotice();
		}
	}

	/**
	 * 处理单据新特性业务
	 */
	private void handleAppFeature() {
		try {
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			// The app comes from the appid custom parameter, or else from the entity type of the
			// form config when that parameter is empty.
			String appId = (String) showParameter.getCustomParam(APPID);
			String formId = showParameter.getFormId();
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(appId)) {
				String entityTypeId = showParameter.getFormConfig().getEntityTypeId();
				appId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
			}
			AppInfo app = AppMetadataCache.getAppInfo(appId);
			String appNumber = app.getNumber();
			long userId = RequestContext.get().getCurrUserId();
			PortalAppFeaturesCache portalAppFeaturesCache = new PortalAppFeaturesCache();
			// The per-user, per-app flag decides whether the panel is shown; closeAppFeature sets
			// it to false, so a dismissed feature is not shown again on a later call.
			boolean flag = portalAppFeaturesCache.getUserAppFeatureFlag(userId, appNumber);

			if (flag) {
				Map<String, String> appFeature = portalAppFeaturesCache.getAppFeatrue(appNumber);
				String featureId = appFeature.get("id");
				String url = appFeature.get("url");
				String title = appFeature.get("title");
				Label label = this.getView().getControl("featuretitle");
				label.setText(title);
				// The URL is cached under page id plus the feature key so that viewFeatureClick,
				// on a later request, can find it; the page id prefix keeps pages that share the
				// cache apart.
				this.getPageCache().put(this.getView().getPageId() + VIEWFEATURE, url);
				this.getView().setVisible(Boolean.TRUE, APPFEATUREFLEXPANEL);

				Map<String, String> cusMap = new HashMap<>();
				// Collection runs on the portal thread pool, so showing the panel does not wait
				// for it; newFeaturesDataCollect swallows its own failures.
				cusMap.put("NewFeatures_id", featureId);
				// 数据采集
				SvcThreadPools.execute(() -> newFeaturesDataCollect("NewFeatures_view", appNumber, formId, cusMap),
						SvcTaskType.PORTAL_COMMON_TASK);
			}
		} catch (Exception e) {
			// Any failure, such as an unknown app or a missing feature entry, only logs and leaves
			// the panel hidden as afterCreateNewData set it.
			logger.info("handleAppFeature error", e);
		}

	}

	/**
	 * Builds one DataCollect record with fixed project and store ids and the current time, and
	 * hands it to the collection service with this view.
	 */
	private void newFeaturesDataCollect(String eventName, String appId, String formId, Map<String, String> cusMap) {
		DataCollect data = new DataCollect();
		data.setAppId(appId);
		data.setFormId(formId);
		data.setProjectId("cosmic");
		data.setStoreId("server_beacon");
		data.setEventName(eventName);
		data.setCreatTime(new Date());
		data.setCusData(cusMap);
		try {
			DataCollectServiceHelper.addData(data, this.getView());
		} catch (Exception e) {
			// A failed collection is dropped on purpose so it never reaches the user or the thread
			// pool.
			DisCardUtil.discard();
		}
	}

	@Override
	public void click(EventObject evt) {
		// Only ClickEvent carries the params map and a source Control, so other events are
		// ignored.
		if (!(evt instanceof ClickEvent)) {
			return;
		}
		ClickEvent clickEvent = (ClickEvent) evt;
		Map<String, Object> paramsMap = clickEvent.getParamsMap();
		Control c = (Control) evt.getSource();
		String clickKey = c.getKey();
		// A tab click without params drops to the last branch, where menuMarkClick does nothing
		// for a null map.
		if (SUBMAINTAB.equals(clickKey) && null != paramsMap) {
			this.appTabClick(paramsMap);
		} else if (VIEWFEATURE.equals(clickKey)) {
			viewFeatureClick();
		} else if ("closeappfeature".equals(clickKey)) {
			this.closeAppFeature("closeappfeature");
		} else {
			/* 收藏与取消收藏的处理 */
			this.menuMarkClick(paramsMap);
		}
	}

	private void appTabClick(Map<String, Object> paramsMap) {
		// Tab clicks without a controlKey do nothing; the known keys map to help, team work,
		// insight, share, guide, shortcuts and help articles.
		Object controlKey = paramsMap.get(CONTROL_KEY);
		if (controlKey == null) {
			return;
		}
		String key = controlKey.toString();
		switch (key) {
		case "pageHelp":
			getHelpInfo("knowledge");
			getPageHelpCustomMenu(SUBMAINTAB);
			break;
		case "pageTeamWork":
			showTeamWork();
			break;
		case "pageInsight":
			showInsight();
			break;
		case "clickShare":
			showShareForm();
			break;
		case "newGuide":
			newGuide();
			break;
		case "shortcutsSetting":
			ShortCutUtils.showAdvancesetting(this.getView());
			break;
		case "helpArticle":
			this.doCustomHelpClick((String) paramsMap.get("number"));
			break;
		default:
			// Any other key is treated as an entry of the custom page-help menu.
			pageHelpCustomMenuClick(controlKey.toString());
			break;
		}
	}

	/**
	 * 查看应用新特性
	 */
	private void viewFeatureClick() {
		// The URL is read before closeAppFeature runs, which hides the panel and clears the user's
		// flag; a null URL comes from a page where the panel was never shown.
		String viewFeatureUrl = this.getPageCache().get(this.getView().getPageId() + VIEWFEATURE);
		try {
			closeAppFeature(VIEWFEATURE);
			this.getView().openUrl(viewFeatureUrl);
		} catch (Exception e) {
			logger.info("新特性跳转链接异常:" + viewFeatureUrl, e);
		}

	}

	/**
	 * 收藏或取消收藏
	 * 
	 * @param paramsMap
	 */
	private void menuMarkClick(Map<String, Object> paramsMap) {
		// Acts only when isMark is present; the cast requires a Boolean value in the map.
		if (null != paramsMap && null != paramsMap.get("isMark")) {
			boolean isMark = (boolean) paramsMap.get("isMark");
			String menuId = paramsMap.get("menuId") == null ? null : paramsMap.get("menuId").toString();
			// Menu ids with this suffix cannot be favourited; the tip is shown and nothing is
			// stored.
			if (menuId != null && menuId.endsWith("#hpce")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("帮助中心不支持收藏。", "BizAppHomePlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
				return;
			}
			long userId = RequestContext.get().getCurrUserId();
			String appNum = this.getView().getFormShowParameter().getAppId();
			// The list is reloaded from storage on every click, so duplicates are checked against
			// saved rows, not against the tree's current marks.
			List<String> markedMenuList = loadUserMarkedMenus(userId, appNum);

			try {
				if (isMark) {
					// Marking an already marked menu stores nothing and shows no message.
					if (!markedMenuList.contains(menuId)) {
						DynamicObject objForSave = BusinessDataServiceHelper.newDynamicObject("portal_usermarkedmenu");
						objForSave.set("user", userId);
						objForSave.set("bizapp", appNum);
						objForSave.set("menu", menuId);
						objForSave.set("createtime", TimeServiceHelper.now());
						SaveServiceHelper.save(new DynamicObject[] { objForSave });
						// 收藏后同步添加到已收藏列表
						markedMenuList.add(menuId);
						
						this.getView().showSuccessNotification(
								ResManager.loadKDString("收藏成功。", "BizAppHomePlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
					}
				} else {
					// Unmarking deletes by user and menu id with no check that a row exists, so it
					// also reports success when nothing was marked.
					DeleteServiceHelper.delete("portal_usermarkedmenu",
							new QFilter[] { new QFilter("user", "=", userId), new QFilter("menu", "=", menuId) });
					// 取消收藏后从已收藏列表同步移除
					markedMenuList.remove(menuId);
					
					this.getView().showSuccessNotification(
							ResManager.loadKDString("取消收藏成功。", "BizAppHomePlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
				}
			} catch (Exception e) {
				logger.info("收藏/取消收藏有误", e);
				this.getView().showErrorNotification(
						ResManager.loadKDString("收藏/取消收藏有误", "BizAppHomePlugin_3", BOS_PORTAL_PLUGIN, new Object[0]));
			}

			// The tree is reset to the list after the try block, so after a failure it shows the
			// list as loaded plus any change made before the error.
			TreeMenu treeMenu = (TreeMenu) this.getControl(CONS_NAVIGATIONBAR);
			treeMenu.setTreeMenusMarked(markedMenuList);
		}
	}

	/**
	 * 新手引导
	 */
	private void newGuide() {
		// A main view exists only in the running portal; without one the page is a preview and the
		// guide is not shown.
		IFormView view = this.getView().getMainView();
		if (view != null) {
			// The guide steps are read from the main view and sent to the client as a showGuide
			// action.
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			// 获取首页的引导步骤
			Map<String, Object> guideItems = MainPagePlugin.getHomepageGuideData(this.getView().getMainView());
			proxy.addAction("showGuide", guideItems);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("只可预览新手引导。", "BizAppHomePlugin_18", BOS_PORTAL_PLUGIN, new Object[0]));
		}

	}

	/**
	 * 分享
	 */
	private void showShareForm() {
		// The share-form JSON is read from the page cache; a blank value means no bill is
		// available to share, so only a tip is shown.
		String shareFormStr = this.getPageCache().get(TO_SHARE_FORM);
		if (kd.bos.dataentity.utils.StringUtils.isBlank(shareFormStr)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("无效的单据", "BizAppHomePlugin_14", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		// The cached JSON becomes the custom params of a modal share form.
		Map<String, Object> shareForm = SerializationUtils.fromJsonString(shareFormStr, Map.class);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_share_form");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParams(shareForm);
		this.getView().showForm(fsp);
	}

	/**
	 * 获取团队数据
	 */
	private void showTeamWork() {
		// Works out which bill the current tab shows and sends it with user info to the client as
		// a showTeamWork action.
		Tab apptabs = (Tab) this.getView().getControl(SUBMAINTAB);
		Map<String, Object> data = new HashMap<>(8);
		if (apptabs != null) {
			String currentTab = apptabs.getCurrentTab();
			String domainUrl = null;
			String appId = null;
			String billFormId = null;
			Object pkId = null;
			String bizDataId = null;

			// The app id comes from a JVM system property; a trailing slash is cut from the domain
			// URL, so "a/b/" becomes "a/b".
			appId = System.getProperty("YZJAppID");
			domainUrl = UrlService.getDomainContextUrl();
			if (StringUtils.isNotEmpty(domainUrl) && domainUrl.endsWith("/")) {
				domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
			}
			StringBuilder authCode = new StringBuilder();
			// 业务数据页签
			if (APPMIANTAB.equals(currentTab)) {
				// For the main tab the tab key itself is used as the bill form id.
				billFormId = APPMIANTAB;
			} else {
				// 根据子页签标识找到当前页签
				IFormView view = this.getView().getViewNoPlugin(currentTab);
				// If the tab's view is gone, no action is sent at all.
				if (view == null) {
					return;
				}
				// 获取标准列表单据
				if (view instanceof ListView) {
					// A list view supplies its bill form id; a null result is replaced by the form
					// id below.
					billFormId = ((ListView) view).getBillFormId();
				} else {
					// For other views the billFormId custom param wins, then the form id; the
					// primary key is read so fillBillInfoData can add details of the open record.
					billFormId = (String) view.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
					if (billFormId == null) {
						billFormId = view.getFormShowParameter().getFormId();
					}
					try {
						pkId = view.getModel().getDataEntity().getPkValue();
					} catch (KDException e) {
						logger.info("BizAppHomePlugin--showTeamWork getpkid error", e);
					}

					data = this.fillBillInfoData(pkId, billFormId, data, bizDataId, appId, authCode);
				}
				if (billFormId == null) {
					billFormId = view.getFormShowParameter().getFormId();
				}
			}

			// User info is added for every tab, including the main tab.
			data = this.fillUserInfo(billFormId, data, bizDataId);
		}

		// If the tab control is missing, the action still goes out with an empty data map.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> params = new HashMap<>();
		params.put(PAGE_ID, this.getView().getPageId());
		params.put("data", data);
		proxy.addAction(SHOW_TEAM_WORK, params);
	}

	/**
	 * 展示AI洞察
	 */
	private void showInsight() {
		// Sends the current tab's entity number, record id and page id to the client; for the main
		// tab all three stay null.
		Tab apptabs = (Tab) this.getView().getControl(SUBMAINTAB);
		Map<String, Object> params = new HashMap<>(8);
		Map<String, Object> result = new HashMap<>(8);
		String entityNumber = null;
		String bizDataId = null;
		String bizPageId = null;
		if (apptabs != null) {
			String currentTab = apptabs.getCurrentTab();
			// 业务数据页签
			if (!APPMIANTAB.equals(currentTab)) {
				// 根据子页签标识找到当前页签
				IFormView view = this.getView().getViewNoPlugin(currentTab);
				if (view == null) {
					return;
				}
				// The page id of the business tab is sent so the insight layer can refer to that
				// page.
				bizPageId = view.getPageId();
				// 获取标准列表单据
				if (view instanceof ListView) {
					entityNumber = ((ListView) view).getBillFormId();
				} else {
					entityNumber = (String) view.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
					if (entityNumber == null) {
						// When no billFormId param is set, the form id of the view is used as the
						// entity number.
						entityNumber = view.getFormShowParameter().getFormId();
					}
					Object pkId = null;
					try {
						pkId = view.getModel().getDataEntity().getPkValue();
					} catch (KDException e) {
						logger.error("BizAppHomePlugin--showInsight getpkid error", e);
					}

					// The record id is sent as a string, or as null when no primary key could be
					// read.
					if (null != pkId) {
						bizDataId = pkId.toString();
					}
				}
			}
		}

		result.put("entityNumber", entityNumber);
		result.put("bizDataId", bizDataId);
		result.put("pageId", bizPageId);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		params.put(PAGE_ID, this.getView().getPageId());
		params.put("data", result);
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		Map<String, Object> sysParams = ParametersUtils.getCommonParameters(currentCenter);
		// The layer form defaults to idi_float_layer and is replaced by the ai_insight_form system
		// parameter when it is set.
		String aiInsightForm = "idi_float_layer";
		if (sysParams != null && sysParams.get("ai_insight_form") != null) {
			aiInsightForm = sysParams.get("ai_insight_form").toString();
		}

		params.put("formId", aiInsightForm);
		proxy.addAction(SHOW_INSIGHT, params);
	}

	/**
	 * 关闭应用新特性
	 * 
	 * @param clickName
	 */
	private void closeAppFeature(String clickName) {
		// The panel is hidden before the try block, so it closes even if updating the cache or
		// collecting data fails.
		this.getView().setVisible(Boolean.FALSE, APPFEATUREFLEXPANEL);
		try {
			// Only the appid custom parameter is used here; with no such parameter, getAppInfo
			// fails and the error is logged after the panel is already hidden.
			String appId = (String) this.getView().getFormShowParameter().getCustomParam(APPID);
			AppInfo app = AppMetadataCache.getAppInfo(appId);
			String appNumber = app.getNumber();
			long userId = RequestContext.get().getCurrUserId();
			PortalAppFeaturesCache portalAppFeaturesCache = new PortalAppFeaturesCache();
			Date updateTime = portalAppFeaturesCache.getAppFeatureLastUpdateTime(appNumber);
			// 更新缓存
			portalAppFeaturesCache.updateUserAppFeatureFlag(userId, appNumber, Boolean.FALSE, updateTime);
			Map<String, String> appFeature = portalAppFeaturesCache.getAppFeatrue(appNumber);
			String featureId = appFeature.get("id");
			Map<String, String> cusMap = new HashMap<>();
			cusMap.put("NewFeatures_id", featureId);
			// The click source, either the view or the close action, is recorded with the feature
			// id.
			cusMap.put("clicked_content", clickName);
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			String formId = showParameter.getFormId();
			// 数据采集
			SvcThreadPools.execute(() -> newFeaturesDataCollect("NewFeatures_click", appNumber, formId, cusMap),
					SvcTaskType.PORTAL_COMMON_TASK);
		} catch (Exception e) {
			logger.info("关闭新特性特性面板异常:", e);
		}
	}

	/**
	 * 查询应用对应的用户收藏菜单信息
	 * 
	 * @param userId
	 * @param appNum
	 */
	private List<String> loadUserMarkedMenus(long userId, String appNum) {
		// Never returns null: a query failure gives an empty list and shows an error notification.
		List<String> markedMenuList = new ArrayList<>();
		try {
			DynamicObjectCollection userMarkedMenus = QueryServiceHelper
					.query("portal_usermarkedmenu", "menu",
							new QFilter[] { new QFilter("user", "=", userId), new QFilter("bizapp", "=", appNum) });
			if (userMarkedMenus != null && userMarkedMenus.size() > 0) {
				for (DynamicObject userMarkedMenu : userMarkedMenus) {
					markedMenuList.add(userMarkedMenu.getString("menu"));
				}
			}
		} catch (Exception e) {
			logger.info("查询用户收藏菜单信息有误", e);
			this.getView().showErrorNotification(
					ResManager.loadKDString("用户收藏菜单信息查询有误。", "BizAppHomePlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
		}

		return markedMenuList;
	}

	public void treeMenuClick(TreeNodeEvent evt) {
		try {
			// Menus open only when the parent view is the main portal page; any other parent gets
			// a preview tip.
			IFormView mainView = this.getView().getParentView();
			if (mainView != null) {
				// 获取父页面ID
				String url = mainView.getFormShowParameter().getFormId();
				String mainPageFormId = CardUtils.getMainViewFormId(this.getView());
				if (!mainPageFormId.equals(url)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("只可预览应用菜单信息。", "BizAppHomePlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
					return;
				}
			}

			// The app id comes from the appid custom param, or from the show parameter's app id
			// when that is empty.
			String appID = (String) this.getView().getFormShowParameter().getCustomParam(APPID);
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(appID)) {
				appID = this.getView().getFormShowParameter().getAppId();
			}
			// The clicked node id is the menu id set in createTreeMenu and getMenuTreeNode.
			String checkedNodeID = evt.getNodeId().toString();
			OpenPageUtils.openPublishedMenu(this.getView(), checkedNodeID, appID, null);
		} catch (Exception e) {
			// Any failure, such as a menu whose form cannot be opened, is logged and shown as a
			// message.
			logger.info("treeMenuClick error", e);
			this.getView().showMessage(ResManager.loadKDString("菜单关联的表单数据异常，请联系管理员。",
					"BizAppHomePlugin_17", BOS_PORTAL_PLUGIN, new Object[0]));
		}

	}

	public JSONArray getMenuArray() {
		// An app number that is null or blank gives an empty array, so renderNavigation builds an
		// empty tree.
		String appNumber = this.getAppNumber();

		if (appNumber == null || "".equals(appNumber.trim())) {
			return new JSONArray();
		}

		JSONArray menus = this.getAppItems(appNumber);
		return menus;
	}

	private String getAppNumber() {
		// Tries the appid custom param, then the show parameter's app id, and returns the app id
		// from AppMetadataCache; a lookup failure gives null.
		String appNumber = (String) this.getView().getFormShowParameter().getCustomParam(APPID);
		if (appNumber == null || "".equals(appNumber.trim())) {
			appNumber = this.getView().getFormShowParameter().getAppId();
		}
		if (appNumber == null) {
			return null;
		}
		try {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
			appNumber = appInfo.getAppId();
		} catch (Exception e) {
			appNumber = null;
			logger.info("BizAppHomePlugin#getAppNumber, getAppInfo error", e);
		}
		return appNumber;
	}

	/**
	 * 获取轻应用菜单
	 */
	@Deprecated
	public JSONArray getQingMenuArray() {
		// A missing appid param or an app without an id gives null; the app's menu JSON is fetched
		// by reflection and also cached as text in the page cache.
		String appNumber = (String) this.getView().getFormShowParameter().getCustomParam(APPID);
		if (appNumber == null || "".equals(appNumber.trim())) {
			return null;
		}
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
		if (appInfo == null || appInfo.getId() == null || "".equals(appInfo.getId())) {
			return null;
		}
		JSONArray qingMenus = null;
		try {
			String appId = appInfo.getId();

			// The class is loaded by name, so it need not be present at compile time; if it is
			// missing, the exception is logged and null is returned.
			Class<?> qingAppMenuUtil = Class.forName("kd.bos.qing.plugin.appmenu.QingAppMenuUtil");
			String result = (String) MethodUtils.invokeStaticMethod(qingAppMenuUtil, "getAppQingMenu", appId);

			qingMenus = JSONArray.parseArray(result);
			logger.debug("qingmenus：" + result);
			this.getPageCache().put("qingmenus", qingMenus.toJSONString());
		} catch (Exception ex) {
			logger.info("getQingMenuArray error.", ex);
			return null;
		}
		return qingMenus;
	}

	/**
	 * 生成菜单树，并绑定到树控件中
	 */
	public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {
		// Without a resolvable app nothing is added to the tree; both branches call createTreeMenu
		// and differ only in the second array.
		String appNumber = getAppNumber();

		if (appNumber == null) {
			return;
		}

		List<TreeMenuNode> nodeList = null;

		if (qingArray != null) {
			nodeList = this.createTreeMenu(menuArray, qingArray, appNumber);
		} else {
			nodeList = this.createTreeMenu(menuArray, null, appNumber);
		}
		TreeMenu navigationBar = (TreeMenu) this.getView().getControl(CONS_NAVIGATIONBAR);
		// Nodes are added to the existing control; this method does not clear earlier nodes.
		if (navigationBar != null) {
			navigationBar.addNodes(nodeList);
		}
	}

	/**
	 * Turns the menus the user has permission to open into JSON objects with id, name, formid,
	 * imageUrl, parentId and, when present, grayValid.
	 */
	private JSONArray getAppItems(String appNumber) {

		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		List<AppMenuInfo> menus = menuService
				.getHasPermMenuByAppId(Long.valueOf(RequestContext.get().getCurrUserId()), appId, true);
		JSONArray appMenu = new JSONArray();
		if (menus == null) {
			return appMenu;
		}

		Map<String, Map<String, String>> bizObjMap = null;
		try {
			List<String> appNumbers = new ArrayList<>();
			appNumbers.add(appNumber);

			// The gray info is keyed by app number, then by menu id, and each entry may hold a
			// valid value.
			Map<String, Map<String, Map<String, String>>> grayObjectInfoByAppNumbers = LicenseGrayServiceHelper
					.getGrayMenuIdByPublishAppNumbers(appNumbers);
			bizObjMap = grayObjectInfoByAppNumbers.get(appNumber);
		} catch (Exception e) {
			// If the gray lookup fails, menus are still listed, only without grayValid.
			logger.info("getGrayObjectInfoByAppNumbers error", e);
		}

		for (AppMenuInfo menu : menus) {
			String formId = menu.getFormId();
			String menuId = menu.getId();
			JSONObject obj = new JSONObject();
			obj.put("id", menuId);
			LocaleString localeName = menu.getName();
			// A menu with no name object is skipped completely.
			if (localeName == null) {
				continue;
			}
			
			// The name falls back from the current locale to the default enabled language and then
			// to zh_CN; for example an empty current value and an empty default-language value
			// give the zh_CN text.
			String menuName = localeName.getLocaleValue();
			
			if(kd.bos.dataentity.utils.StringUtils.isBlank(menuName)) {
				String defaultLang = getDefaultLang();
				menuName = (String) localeName.get(defaultLang);
				if(kd.bos.dataentity.utils.StringUtils.isBlank(menuName)) {
					menuName = localeName.getLocaleValue_zh_CN();
				}				
			}
			
			obj.put("name", menuName);
			obj.put("formid", formId);
			obj.put(IMAGE_URL, menu.getNaviVector());
			obj.put(PARENT_ID, menu.getParentId());

			if (bizObjMap != null) {
				Map<String, String> validMap = bizObjMap.get(menuId);
				// grayValid is set only when the menu has an entry with a non-null valid value.
				if (validMap != null) {
					String valid = validMap.get("valid");
					if (valid != null) {
						obj.put("grayValid", valid);
					}
				}
			}

			appMenu.add(obj);
		}

		return appMenu;
	}

	/**
	 * 
	 * @param menus
	 * @param parentMenuIds
	 * @param parentMenuList
	 */
	private void getMenuTreeNode(JSONArray menus, JSONArray qingMenus, Set<String> parentMenuIds,
			List<TreeMenuNode> parentMenuList, List<String> noPermMenuIds, boolean qingMenuExist) {
		// Builds the tree one level at a time: every menu whose parent is in parentMenuIds becomes
		// a node of this level, DevportalUtil.buildNode attaches these nodes to the parent nodes,
		// and the method recurses with this level as the new parents.
		Set<String> menuIdsList = new HashSet<>();
		List<TreeMenuNode> menuNodesList = new ArrayList<>();

		ListIterator<Object> childrenMenu = menus.listIterator();
		while (childrenMenu.hasNext()) {
			JSONObject childMenu = (JSONObject) childrenMenu.next();
			String parentMenuId = childMenu.getString(PARENT_ID);
			String menuId = childMenu.getString("id");
			String menuName = childMenu.getString("name");
			String imageUrl = childMenu.getString(IMAGE_URL);
			// Menus are not removed here, so each level scans the whole remaining array.
			if (parentMenuIds.contains(parentMenuId)) {

				String grayValid = childMenu.getString("grayValid");
				TreeMenuNode menuNode = new TreeMenuNode(parentMenuId, menuId, menuName, imageUrl, imageUrl);
				menuNode.setGrayValid(grayValid);
				menuNodesList.add(menuNode);
				menuIdsList.add(menuId);
			}
		}

		// Recursion stops at the first level with no children; for menus A, B under A and C under
		// B, the calls find B, then C, then none.
		if (!menuIdsList.isEmpty()) {
			for (int i = 0; i < parentMenuList.size(); i++) {
				TreeMenuNode pNode = parentMenuList.get(i);
				// 将子菜单加到顶层菜单下
				DevportalUtil.buildNode(pNode, menuNodesList);
			}

			getMenuTreeNode(menus, qingMenus, menuIdsList, menuNodesList, noPermMenuIds, true);
		}
	}

	/**
	 * 生成总菜单
	 * 
	 * @param menus
	 * @return
	 */
	private List<TreeMenuNode> createTreeMenu(JSONArray menus, JSONArray qingMenus, String appNumber) {
		// Top-level menus are those whose parentId is blank or equal to the app's id; they hang
		// under a root node.
		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		List<TreeMenuNode> firMenuNodes = new ArrayList<>();
		List<String> menuList = new ArrayList<>(10);
		Set<String> firMenuList = new HashSet<>();

		ListIterator<Object> menuListIterator = menus.listIterator();
		while (menuListIterator.hasNext()) {
			JSONObject menu = (JSONObject) menuListIterator.next();
			String parentMenuId = menu.getString(PARENT_ID);
			String menuId = menu.getString("id");
			String menuName = menu.getString("name");
			String imageUrl = menu.getString(IMAGE_URL);
			if (kd.bos.dataentity.utils.StringUtils.isBlank(parentMenuId) || parentMenuId.equals(appId)) {
				String grayValid = menu.getString("grayValid");
				TreeMenuNode firstMenuNode = new TreeMenuNode("root", menuId, menuName, imageUrl, imageUrl);
				firstMenuNode.setGrayValid(grayValid);
				firMenuNodes.add(firstMenuNode);
				firMenuList.add(menuId);
				// Top-level menus are removed from the array so the child passes in
				// getMenuTreeNode do not meet them again.
				menuListIterator.remove();
			}
			// Every menu id, top level or not, is recorded as showable and stored in the page
			// cache.
			menuList.add(menuId);
		}
		getMenuTreeNode(menus, qingMenus, firMenuList, firMenuNodes, null, true);

		CardUtils.setCurShowableMenuList(this.getPageCache(), menuList);

		return firMenuNodes;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The tab count on the home page is changed only when a main view exists, that is, inside
		// the running portal.
		IFormView mainView = this.getView().getMainView();
		if (mainView != null) {
			//修改首页中标签页的数量数量
			OpenPageUtils.homePageTabCount(this.getView(),false);
		}
	}

	/**
	 * Double clicks do nothing; menus are opened by treeMenuClick.
	 */
	public void treeMenuDoubleClick(TreeNodeEvent evt) {
	}

	/**
	 * 选中应用的激活子页签事件
	 * 
	 * @param event
	 */
	public void tabSelected(TabSelectEvent event) {
		try {
			// The app page id is expected to start with or contain the main page id; the rest is
			// taken as the app number, so main id P and app page id Pabc give abc.
			String appPageId = this.getView().getPageId();
			IFormView mainFormView = this.getView().getMainView();
			if (mainFormView == null) {
				return;
			}
			String pageId = mainFormView.getPageId();
			// 不是门户，不查询
			if (appPageId.contains(pageId)) {
				String appNum = appPageId.replace(pageId, "");
				PortalMessageUtils.showActivityMessageAsync(pageId, appNum);
			}
		} catch (Exception e) {
			// A failure in the message lookup is logged and never blocks the tab switch.
			logger.info("showActivityMessageAsync error", e);
		}
	}

	private void getHelpInfo(String title) {
		knowledgeSearch();
	}

	@Override
	protected IFormView getCurrentView() {
		return this.getView();
	}

	@Override
	protected String getBillFormId() {
		// Returns an empty string for the main tab, null when the tab's view is gone, otherwise
		// the list's bill form id, the billFormId param or the form id, in that order.
		Tab apptabs = (Tab) this.getView().getControl(BizAppHomePlugin.SUBMAINTAB);
		String billFormId = null;
		if (apptabs != null) {
			String currentTab = apptabs.getCurrentTab();
			if (BizAppHomePlugin.APPMIANTAB.equals(currentTab)) {
				billFormId = "";
			} else {
				IFormView view = this.getView().getViewNoPlugin(currentTab);
				if (view == null) {
					return billFormId;
				}

				// 获取标准列表单据
				if (view instanceof ListView) {
					billFormId = ((ListView) view).getBillFormId();
				} else {
					billFormId = (String) view.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
				}

				if (billFormId == null) {
					billFormId = view.getFormShowParameter().getFormId();
				}
			}

		}
		return billFormId;
	}

	@Override
	protected void showHotQuestion(Object result, String entityUrl) {
		// Sends hot-question data to the client, aimed at the sub-tab control through its key.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> o = new HashMap<>();
		o.put(PAGE_ID, this.getView().getPageId());
		o.put("data", result);
		o.put("entityUrl", entityUrl);
		o.put("key", SUBMAINTAB);
		proxy.addAction("showHotQuestion", o);
	}

	@Override
	public void tabClose(TabCloseEvent evt) {
		// Each closed tab's view is closed on the server first, then one closeWindow action lists
		// all closed page ids for the client; tabs without a view are still included.
		List<String> tabKeys = evt.getTabKeys();
		List<Map<String, String>> tabListClose = new ArrayList<>(10);
		for (String tabKey : tabKeys) {
			IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
			if (formView != null) {
				formView.close();
			}
			Map<String, String> arg = new HashMap<>();
			arg.put("pageId", tabKey);
			tabListClose.add(arg);
		}
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		clientViewProxy.addAction("closeWindow", tabListClose);
	}
	
	private String getDefaultLang() {
		// Returns the number of the first enabled language marked as default, or zh_CN when none
		// is marked.
		List<EnabledLang> langs = InteServiceHelper.getEnabledLang();
		for (EnabledLang el : langs) {
			if (el.getIsDefault()) {
				return el.getNumber();
			}
		}
		return Lang.zh_CN.toString();
	}

	@Override
	public void tabReOpen(TabOperationEvent tabReopenEvent) {
		// Reopening builds a new page id: if the closed id contains this page's id, the part
		// before "root" is joined with this page's id, and 16 random digits are added so the new
		// page id is not the same as the closed one.
		String pageId = tabReopenEvent.getTabKey();
		IFormView formView = this.getView().getViewNoPlugin(pageId);
		// A closed tab whose view is no longer held cannot be reopened and is ignored.
		if (formView != null) {
			String mainPageId = this.getView().getPageId();
			String menuPageId;
			if (pageId.contains(mainPageId)) {
				menuPageId = pageId.substring(0, pageId.indexOf("root")) + mainPageId;
			} else {
				menuPageId = pageId;
			}
			FormShowParameter formShowParameter = formView.getFormShowParameter();
			formShowParameter.setPageId(menuPageId + kd.bos.login.utils.StringUtils.randomNumber(16));
			this.getView().showForm(formShowParameter);
		}
	}
	
	/**
	 * 产品消息提醒
	 */
	private void showProductPushMsgNotice() {
		// Uses this page's own id and the app id, unlike tabSelected, which works them out from
		// the main page id.
		String rootPageId = this.getView().getPageId();
		String appNum = this.getView().getFormShowParameter().getAppId();
        PortalMessageUtils.showActivityMessageAsync(rootPageId, appNum);
	}
}
