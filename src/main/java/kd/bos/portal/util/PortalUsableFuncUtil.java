/*
 * Builds the list of clouds and apps the current user may use on the portal. Each list is a
 * JSONArray of groups: element 0 of a group is the cloud object, which carries an "iscloud" key,
 * and the remaining elements are its apps. getAllAppsInSystem loads every group and adds
 * gray-release flags. getAppsAfterFilter then changes that same array in place: it adds the user's
 * gray-group apps, then drops apps that are not licensed, not permitted or hidden, and removes any
 * cloud left with no apps. Results can be kept in the main view's page cache as gzip-compressed,
 * Base64-encoded JSON, so the services run once per page.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.facade.PortalAppFacade;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.portal.pluginnew.noCode.NoCodeAppUtils;
import kd.bos.portal.service.IPortalAppMenuFacade;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 当前用户有使用权限的应用、应用功能
 * 
 */
public class PortalUsableFuncUtil {

	/**
	 * User-config setting key for a user's own app scheme. getApps reads it for the current user
	 * id.
	 */
	private static final String USERCONFIGKEY = "appPersonalList";

	/**
	 * Setting key for the tenant-wide default scheme. getApps always reads it with user id 0.
	 */
	private static final String TENANTCONFIGKEY = "tenantPersonalList";

	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static Log logger = LogFactory.getLog(PortalUsableFuncUtil.class);
	/**
	 * Source of the extension implementations that filterAppsOther asks for more app ids to hide.
	 */
	private PortalAppFacade portalAppFacade = new PortalAppFacade();

	// 主画面视图
	private IFormView view = null;

	/**
	 * Page-cache keys. Each value is written through compressJson and read back through
	 * decompressJson. FINAL_FILTER_APP holds the user's scheme apps limited to permitted ones,
	 * HAS_PERM_APP the permission-filtered apps, and the two NUMANDNAME keys the number-to-name
	 * maps of apps and clouds.
	 */
	public static final String FINAL_FILTER_APP = "finalFilterAppNew";
	private static final String HAS_PERM_APP = "hasPermAppNew";
	private static final String SCHEME_APP_NUMANDNAME = "schemeAppNumAndNameNew";
	public static final String SCHEME_CLOUD_NUMANDNAME = "schemeCloudNumAndNameNew";

	/**
	 * Keeps no view, so every page-cache access fails quietly: reads return null and results are
	 * rebuilt on each call.
	 */
	public PortalUsableFuncUtil(Log log) {

	}

	/**
	 * The Log argument is ignored; only the view is kept.
	 */
	public PortalUsableFuncUtil(Log log, IFormView view) {
		this(view);
	}

	public PortalUsableFuncUtil(IFormView view) {
		this.view = view;
	}

	/**
	 * Loads all clouds and apps from the app service in the grouped form described above, then
	 * adds gray-release flags. Each call starts from a fresh load, so the filters may change the
	 * returned array in place.
	 */
	public JSONArray getAllAppsInSystem() {
		JSONArray allApps = BizAppServiceHelp.getAllAppInfo();
		if (logDebugOut()) {
			logger.info("PortalUsableFuncUtil--allApps:" + getAppIdsFormJsonArray(allApps).toString());
		}
		// Any removal of a cloud that has no apps happens here, before the user filters run.
		addGrayValid(allApps);
		return allApps;
	}

	/**
	 * 给灰度设置可用性：cloudId内允许所有App上线，否则只有appId允许上线
	 * @param allApps
	 */
	private void addGrayValid(JSONArray allApps) {
		// Both maps stay empty unless both service calls succeed. If either call throws, the
		// method returns before the loop and no "grayValid" flag is written.
		Map<String, Map<String, String>> allGrayCloudInfo = new HashMap<>();
		Map<String, Map<String, String>> allGrayAppInfo = new HashMap<>();
		try {
			// allGrayCloudInfo：key:云ID，value中含(key:"valid")
			allGrayCloudInfo = LicenseGrayServiceHelper.getAllGrayCloudInfo();
			// allGrayAppInfo：key:应用编码，value中含(key:"valid")
			allGrayAppInfo = LicenseGrayServiceHelper.getAllGrayAppInfo();
		} catch (Exception e) {
			logger.info("getGrayInfo error", e);
			return;
		}
		// An explicit Iterator is used so that a group can be removed while the array is walked. A
		// plain for-each over a list that is being changed would fail.
		for (Iterator iterAllApp = allApps.iterator(); iterAllApp.hasNext();) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();// 同一个云下的应用
			// Element 0 of a group is taken to be the cloud. Every group built by the app service
			// has that layout.
			JSONObject cloudObj = (JSONObject) cloudAndApp.get(0);// 云
			boolean isCloudGray = false;// 标识，若为true，云ID在灰度环境中应有所有可用应用
			if(cloudObj != null) {
				String cloudId = cloudObj.getString("id");
				Map<String ,String> graCloudMap = allGrayCloudInfo.get(cloudId);
				if(graCloudMap != null) {
					String valid = graCloudMap.get("valid");
					if(valid != null) {
						isCloudGray = true;
						// 灰度环境中，所有属于该云的应用都可用
						cloudObj.put("grayValid", valid);
					}
				}
			}
			// Once the cloud carries a "valid" entry, its apps get no flag of their own, and the
			// group is kept even if it has no apps.
			if(isCloudGray){
				continue;
			}
			// The cloud object is also visited here, but it is skipped because it has an "iscloud"
			// key. Only apps are matched, by "number" against the gray-app map.
			for (Iterator iterCloudAndApp = cloudAndApp.iterator(); iterCloudAndApp.hasNext();) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if(cloudOrApp.get("iscloud") == null) { // 应用
					String number = cloudOrApp.getString("number");
					Map<String, String> grayAppMap = allGrayAppInfo.get(number);
					if(grayAppMap != null) {
						// 获取灰度信息
						String valid = grayAppMap.get("valid");
						if(valid != null) {
							cloudOrApp.put("grayValid", valid);
						}
					}
				}
			}
			//移除没有应用的云
			if (cloudAndApp.size() == 1) {
				// A group of size 1 holds only its cloud, so a cloud with no apps is dropped.
				iterAllApp.remove();
			}
		}
	}

	/**
	 * Flattens every group and keeps only the "id" of each app, that is, each element whose
	 * "iscloud" is null. It is used only to build debug log lines.
	 */
	private List<String> getAppIdsFormJsonArray(JSONArray allApps){
		return (List<String>) allApps.stream().flatMap(x -> ((JSONArray)x).stream())
				.filter(a -> ((JSONObject)a).getBoolean("iscloud") == null)
				.map(a -> ((JSONObject)a).getString("id"))
				.collect(Collectors.toList());
	}

	/**
	 * Reads the custom parameter "log_debug_out" from the parameter cache. Any non-null value
	 * turns the extra logging on.
	 */
	private boolean logDebugOut(){
		try {
			CustomParam customParam = new CustomParam();
			customParam.getSearchKeySet().add("log_debug_out");
			Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
			return map != null && map.get("log_debug_out") != null;
		}catch (Exception e){
			logger.info("logDebugOut error",e);
		}
		// The method returns false when reading the parameter throws, so in that case the
		// extra logging is not written.
		return false;
	}

	/**
	 * Uses the user scheme as the fixed scheme type.
	 */
	@Deprecated
	public JSONArray getAppsAfterFilters(JSONArray allApps, boolean runtime) {
		return getAppsFilters(allApps, runtime, AppSchemeType.USERSCHEME);
	}

	/**
	 * 获取用户可用应用集合
	 * 
	 * @param runtime
	 *            为true且方案类型不为空时，先按方案拼接应用，再去除用户不可用的
	 * @return
	 */
	public JSONArray getAppsFilters(boolean runtime, AppSchemeType appSchemeType) {
		// Loads a fresh copy of all apps, so the filtering below never touches a shared or cached
		// array.
		JSONArray allApps = getAllAppsInSystem();
		return getAppsFilters(runtime, appSchemeType, allApps);
	}

	/**
	 * Scheme merging happens only at runtime and only with a scheme type. Otherwise the
	 * system-wide list goes straight to the user filters.
	 */
	public JSONArray getAppsFilters(boolean runtime, AppSchemeType appSchemeType, JSONArray allApps) {
		Long userId = RequestContext.get().getCurrUserId();// 当前用户Id
		// When a saved scheme applies, getApps may return a new array from the scheme. Any
		// permission filtering is then done on that array.
		if (runtime && appSchemeType != null) {
			allApps = getApps(allApps, userId, appSchemeType); // 拼接用户个性化组件和应用
		}
		// The filters change allApps in place and return the same array.
		allApps = getAppsAfterFilter(allApps, userId);
		return allApps;
	}

	public JSONArray getAppsFilters(JSONArray allApps,boolean runtime, AppSchemeType appSchemeType) {
		return getAppsFilters(runtime,appSchemeType,allApps);
	}

	/**
	 * @param allApps
	 * @param userId
	 * @return this gives filtered result for current state .
	 *
	 */

	public JSONArray getAppsAfterFilter(JSONArray allApps, Long userId) {
		// Order matters. Gray-group apps are added first so that the license, permission and hide
		// filters also apply to them.
		addAppGroups(allApps, userId);
		// Runs only when the public parameter "only_show_buy_app" is true.
		filterLicenseBuyApps(allApps);
		// Drops blacklisted apps, apps without user types, and apps the user has no permission
		// for.
		filterPermApps(allApps, userId);
		// Applies the hide lists last: environment-based, disabled, extension-supplied, and clouds
		// hidden in OEM environments.
		filterAppsOther(allApps, userId);
		return allApps;
	}

	/**
	 * 去除无权限的云和应用
	 *
	 * @param allApps
	 * @param userId
	 */

	private void filterPermApps(JSONArray allApps, Long userId) {
		// The user type comes from the request context. If it is empty, the method returns early
		// and nothing is removed by permission.
		String userTypeInContext = RequestContext.get().getUserType();
		if (kd.bos.util.StringUtils.isEmpty(userTypeInContext)) {
			if (view != null) {
				view.showTipNotification(ResManager.loadKDString("查询用户类型失败", "PortalUsableFuncUtil_5", BOS_PORTAL_PLUGIN,
						new Object[0]));
			}
			return;
		}

		// 获取用户有权限的应用
		List<String> userBizApps = PermissionServiceHelper.getUserBizApps(userId);
		// With no permitted apps, only all-user apps can remain, and a tip is shown when a view is
		// present.
		if (userBizApps == null || userBizApps.size() == 0) {
			if (view != null) {

				view.showTipNotification(
						ResManager.loadKDString("查询用户有权限的应用失败，请稍后重试。", "PortalUsableFuncUtil_4", BOS_PORTAL_PLUGIN,
								new Object[0]));
			}
			userBizApps = new ArrayList<>();
		}
		if (logDebugOut()) {
			logger.info("获取有权限的应用：" + userBizApps.toString());
		}
		// 获取用户的所有人员类型
		String[] userType = userTypeInContext.split(",");
		// Splits a value such as "2,3," into ["2","3"], dropping empty entries.
		List<String> userTypeList = Stream.of(userType).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		// The code treats user id 10 as a built-in administrator.
		Long cosmicUserId = 10L;
		// Admins get user type "1" added, so apps whose usertype includes "1" pass the type check
		// in isRemoveApp.
		if (PermissionServiceHelper.isAdminUser(userId) || userId.equals(cosmicUserId)) {// 内置管理员用户，将人员类型添加类型标识
			userTypeList.add("1");
		}
		if (!CollectionUtils.isEmpty(userTypeList)) {
			logger.info("人员类型：" + userTypeList.toString());
		}
		// Super-admin status is checked with the argument "10", or set for user id 10. It hides
		// apps marked "alluserapp" from that user.
		boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
		if (userId.equals(cosmicUserId)) {// 成员id为10时视为超级管理员
			isSuperAdmin=true;
		}

		// The blacklist is tested first in isRemoveApp and removes an app whatever its other
		// attributes.
		Set<String> appBlackSet = PermissionServiceHelper.getAppBlackSet(userId);
		if (appBlackSet != null && appBlackSet.size() > 0) {
			logger.info("全员应用黑名单：" + appBlackSet.toString());
		}
		// Converted to a set so each contains check in isRemoveApp takes constant time.
		Set<String> userBizAppSet = new HashSet<>(userBizApps);

		// Apps are removed through the inner iterator. A group that is left with only its cloud is
		// then removed through the outer iterator.
		for (Iterator iterAllApp = allApps.iterator(); iterAllApp.hasNext();) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			for (Iterator iterCloudAndApp = cloudAndApp.iterator(); iterCloudAndApp.hasNext();) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) { // 应用
					boolean result = isRemoveApp(cloudOrApp, appBlackSet, userBizAppSet, userTypeList, isSuperAdmin);
					if (result) {
						iterCloudAndApp.remove();
					}
				}
			}
			// 移除无权限的云
			if (cloudAndApp.size() == 1) {
				iterAllApp.remove();
			}
		}
	}

	/**
	 * @param appObject
	 * @param appBlackSet
	 *            应用黑名单
	 * @param userBizApps
	 *            用户有权限的应用
	 * @param userTypeList
	 *            当前用户的人员类型
	 * @return
	 */
	private boolean isRemoveApp(JSONObject appObject, Set<String> appBlackSet, Set<String> userBizApps,
			List<String> userTypeList, boolean isSuperAdmin) {
		// The checks run in order and the first match removes the app: blacklist, missing
		// usertype, all-user app seen by a super admin, non-all-user app without permission, and
		// finally no shared user type.
		String appId = appObject.getString("id");
		// 存在应用黑名单中
		if (appBlackSet != null && appBlackSet.contains(appId)) {
			// The blacklist outranks everything else, including "alluserapp".
			return true;
		}
		// 未设置人员类型，移除
		String userType = appObject.getString("usertype");
		if (userType == null) {
			return true;
		}

		// 超级管理员不展示全员应用
		String allUserApp = appObject.getString("alluserapp");
		if (isSuperAdmin && Boolean.TRUE.toString().equals(allUserApp)) {
			return true;
		}
		// 非全员应用且无权限
		if (!Boolean.TRUE.toString().equals(allUserApp) && userBizApps != null && !userBizApps.contains(appId)) {
			// An app marked "alluserapp" true skips the permission list, so every user type that
			// matches can see it.
			return true;
		}

		// 应用的人员类型与用户的人员类型, 如果有交集，false,不移除，如果没有交集，true，移除
		List<String> appUserTypeList = new ArrayList<>(Arrays.asList(userType.split(",")));
		appUserTypeList.removeIf(StringUtils::isEmpty);
		// This changes the caller's shared userTypeList. The change makes no difference after the
		// first app, because the list is already free of empty entries.
		userTypeList.removeIf(StringUtils::isEmpty);
		// disjoint is true when the two lists share no element, so true means the app is removed.
		return Collections.disjoint(appUserTypeList, userTypeList);
	}

	/**
	 *
	 * 获取用户所在的分组中的应用
	 *
	 * @param allApps
	 * @param userId
	 *            用户id
	 */
	private void addAppGroups(JSONArray allApps, Long userId) {
		// Each gray group returns a JSON string of app objects. Each object names its cloud in
		// "cloudid".
		List<String> appGroups = AppGroupUtils.getAppGroups(userId);// 获取用户灰度分组
		// Maps cloud id to a map of app id to app object. Keying by app id removes duplicates
		// across groups.
		Map<String, Map<String, JSONObject>> cloudAppMap = new HashMap<>(20);
		for (String appGroup : appGroups) {
			String cloudAppJsonStr = BizAppServiceHelp.getAppGroupAllAppInfo(appGroup);
			JSONArray cloudAppJson = JSONArray.parseArray(cloudAppJsonStr);
			for (Object appJson : cloudAppJson) {
				JSONObject jsob = (JSONObject) appJson;
				String id = jsob.getString("cloudid");
				Map<String, JSONObject> appMap = cloudAppMap.computeIfAbsent(id, k -> new HashMap<>(20));
				appMap.put(jsob.getString("id"), jsob);
			}
		}
		if (logDebugOut()) {
			logger.info("PortalUsableFuncUtil--allGrayApps: " + SerializationUtils.toJsonString(cloudAppMap));
		}
		// Nothing is changed when the user belongs to no gray group that has apps.
		if (!cloudAppMap.isEmpty()) {
			for (Iterator iterAllApp = allApps.iterator(); iterAllApp.hasNext();) {
				JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
				// The cloud id is taken from the group's cloud element. An empty value means no
				// cloud was found, and then nothing is added.
				String cloudId = "";
				for (Iterator iterCloudAndApp = cloudAndApp.iterator(); iterCloudAndApp.hasNext();) {
					JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
					if (cloudOrApp.get("iscloud") != null) {// 云
						cloudId = cloudOrApp.getString("id");
					} else if (cloudOrApp.get("iscloud") == null) { // 应用 (从灰度应用集合中去除已有的应用,防止重复显示)
						// Apps already in the list are removed from the gray map first, so they
						// are not appended a second time.
						String appId = cloudOrApp.getString("id");
						String cloudid = cloudOrApp.getString("cloudid");
						Map<String, JSONObject> appMap = cloudAppMap.get(cloudid);
						if (appMap != null) {
							appMap.remove(appId);
						}
					}
				}
				// Gray apps are added only to clouds already in the list. Gray apps of a cloud
				// that is not present are dropped.
				if (StringUtils.isNotBlank(cloudId)) {
					Map<String, JSONObject> cloudApp = cloudAppMap.get(cloudId);
					if (cloudApp != null) {
						// Appended after the existing apps, so the later filters still treat
						// element 0 as the cloud.
						cloudAndApp.addAll(cloudApp.values()); // 追加gray应用
					}
				}
			}
		}
	}

	/**
	 * 获取用户有使用权限的应用Id集合,this returns filtered data which are been
	 * filtered by current status.from list.
	 * 
	 * @return <id>
	 */
	public Set<String> getUserHasPerAppIds() {
		// Built from the cached permission list, so a list built earlier on the same page is
		// reused.
		Map<String, String> appIdsWithCloud = getHasPerAppIdsWithCloud();
		if (appIdsWithCloud == null || appIdsWithCloud.size() == 0) {
			// Returns null rather than an empty set when there are no apps. Callers must check for
			// null.
			return null;
		}

		return appIdsWithCloud.keySet();
	}

	/**
	 * 获取用户有使用权限的应用Id集合
	 * 
	 * @return <id,cloudId> , this returns the filtered map by current state.which
	 *         is map of Id & cloudId.
	 */
	public Map<String, String> getHasPerAppIdsWithCloud() {
		// On a page cache hit, the array parsed from the cache is used as is.
		JSONArray allApps = getUserHasPerAppWithCache();
		if (allApps == null || allApps.size() == 0) {
			return null;
		}
		// When the same app id appears in two clouds, the cloud id seen last wins.
		Map<String, String> appMaps = new HashMap<String, String>(16);
		for (Iterator iterAllApp = allApps.iterator(); iterAllApp.hasNext();) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();// 应用对应的云id
			for (Iterator iterCloudAndApp = cloudAndApp.iterator(); iterCloudAndApp.hasNext();) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) { // 应用
					String id = cloudOrApp.getString("id");
					if (StringUtils.isNotBlank(id)) {
						String cloudId = cloudOrApp.getString("cloudid");
						// The "cloudid" value may be null if the app object has none; it is stored
						// as is.
						appMaps.put(id, cloudId);
					}
				}
			}
		}
		return appMaps;
	}

	/**
	 * 获取用户有使用权限的应用number集合
	 *
	 * @return
	 *            
	 */
	public Set<String> getUserHasPerAppNumbers(JSONArray allApps) {
		// Returns null for a null or empty list, and an empty set when the groups hold only
		// clouds.
		if (allApps == null || allApps.size() == 0) {
			return null;
		}
		Set<String> appsSets = new HashSet<>();
		for (Iterator iterAllApp = allApps.iterator(); iterAllApp.hasNext();) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();// 应用对应的云id
			for (Iterator iterCloudAndApp = cloudAndApp.iterator(); iterCloudAndApp.hasNext();) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) { // 应用
					String id = cloudOrApp.getString("number");
					if (StringUtils.isNotBlank(id)) {
						appsSets.add(id);
					}
				}
			}
		}
		return appsSets;
	}

	/**
	 * Same result as the overload, but it reads the page-cached permission list.
	 */
	public Set<String> getUserHasPerAppNumbers() {
		JSONArray allApps = getUserHasPerAppWithCache();
		if (allApps == null || allApps.size() == 0) {
			return null;
		}
		return getUserHasPerAppNumbers(allApps);
	}

	/**
	 * 获取用户有使用权限的应用集合 use
	 * getAllAppsInSystem()
	 * 
	 * @return
	 */
	public JSONArray getUserHasPerApp() {
		// 系统中所有应用
		JSONArray allApps = getAllAppsInSystem();
		// Unlike getUserHasPerAppWithCache, this always queries the services again and writes
		// nothing to the cache.
		Long userId = RequestContext.get().getCurrUserId();
		return getAppsAfterFilter(allApps, userId);
	}

	/**
	 * 获取用户方案与云应用的结合体
	 *
	 * @param allApps
	 * @param userId
	 *            用户Id
	 * @return
	 */
	private JSONArray getApps(JSONArray allApps, Long userId, AppSchemeType appSchemeType) {
		// Picks the source of the app layout. A user's own scheme is used only for the user scheme
		// type. The tenant default is used for the user or default type when the user has none or
		// another type is asked for. Otherwise the full list is sorted and returned.
		PersonalSchemaTemplateUtil personalSchemaTemplateUtil = new PersonalSchemaTemplateUtil();
		// A personal scheme is stored either as JSON or as XML starting with the fixed declaration
		// checked below.
		String personalApps = UserConfigServiceHelper.getSetting(userId, USERCONFIGKEY);
		if (StringUtils.isNotBlank(personalApps)
				&& appSchemeType.getValue().equals(AppSchemeType.USERSCHEME.getValue())) {
			// A stored JSON scheme is returned as saved and is not merged with the current app
			// list. The permission filters later remove anything the user may not use.
			if (!personalApps.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
				return JSONArray.parseArray(personalApps);
			} else {
				long start = System.currentTimeMillis();
				String log = ResManager.loadKDString("个性化方案耗时 :", "PortalUsableFuncUtil_2", BOS_PORTAL_PLUGIN,
						new Object[0]);
				// An XML scheme is merged with the full app list by PersonalSchemaTemplateUtil.
				// The time taken is logged at debug level in seconds.
				JSONArray allPersonInfo = personalSchemaTemplateUtil.changePersonalSchemaInfoToJsonArray(allApps,
						personalApps);
				logger.debug(log + (System.currentTimeMillis() - start) / 1000.0 + "秒");
				return allPersonInfo;
			}
		} else {
			// Reached when the user has no personal scheme or the type is not the user scheme. The
			// tenant scheme is stored under user id 0.
			String tenantApps = UserConfigServiceHelper.getSetting(0L, TENANTCONFIGKEY);
			// For example, a user-scheme request with no personal scheme falls back to the tenant
			// scheme. Any other scheme type falls through to sorting.
			if ((appSchemeType.getValue().equals(AppSchemeType.USERSCHEME.getValue())
					|| appSchemeType.getValue().equals(AppSchemeType.DEFAULTSCHEME.getValue()))
					&& StringUtils.isNotBlank(tenantApps)) {
				long start = System.currentTimeMillis();
				String log = ResManager.loadKDString("默认方案个性化耗时 :", "PortalUsableFuncUtil_3", BOS_PORTAL_PLUGIN,
						new Object[0]);
				JSONArray allPersonInfo = personalSchemaTemplateUtil.changePersonalSchemaInfoToJsonArray(allApps,
						tenantApps);
				logger.debug(log + (System.currentTimeMillis() - start) / 1000.0 + "秒");
				return allPersonInfo;
			}
			// 对应用和云进行排序
			this.appSort(allApps);
			// The sorted full list is returned when no scheme applies.
			return allApps;
		}
	}

	/**
	 * 对应用进行排序
	 * 
	 * @param allApps
	 */
	public void appSort(JSONArray allApps) {
		// Sorts inside each group only; the order of the groups is left unchanged.
		if (allApps == null) {
			return;
		}
		// The comparator returns 1 whenever either side is a cloud.
		allApps.forEach(appsArray -> {
			((JSONArray) appsArray).sort((obj1, obj2) -> {
				JSONObject o1 = (JSONObject) obj1;
				JSONObject o2 = (JSONObject) obj2;
				Boolean isCloud = o1.getBoolean("iscloud");
				if (isCloud != null && isCloud) {
					return 1;
				}
				isCloud = o2.getBoolean("iscloud");
				if (isCloud != null && isCloud) {
					return 1;
				}
				// Elements are ordered by their integer "seq" ascending. For example, seq 3
				// against seq 1 returns 1, so the app with seq 3 goes later. A missing "seq" would
				// throw when unboxed.
				int a = o1.getInteger("seq");
				int b = o2.getInteger("seq");
				return a > b ? 1 : (a == b ? 0 : -1);
			});
		});
	}

	/**
	 * 方案配置面板，获取用户方案中的应用,优先用户方案，默认用户方案，所有应用
	 * 
	 * @param userId
	 *            用户id
	 * @return
	 */
	public JSONArray getFilterBySchemeApps(JSONArray allApps, Long userId, AppSchemeType appSchemeType) {
		// Same as getApps, with public access. Only apps is changed in place when no scheme
		// applies.
		return getApps(allApps, userId, appSchemeType);
	}

	private void filterLicenseBuyApps(JSONArray allApps) {
		// Defaults to false, so a failing parameter service leaves all apps in the list.
		boolean onlyShowBuyApp = false;
		try {
			SystemParamService systemParamService = (SystemParamService) ServiceFactory.getService(SystemParamService.class);
			// The value is read from the public parameter cache, and only a string that parses as
			// true turns the filter on.
			Object only_show_buy_app = systemParamService.loadPublicParameterFromCache("only_show_buy_app");
			if (only_show_buy_app != null && Boolean.parseBoolean(only_show_buy_app.toString())) {
				onlyShowBuyApp = true;
			}
		} catch (Exception e) {
			String errMsg = ResManager.loadKDString("“只显示购买应用”参数获取异常，错误信息：", "PortalUsableFuncUtil_8", BOS_PORTAL_PLUGIN, new Object[0]);
			logger.info(errMsg, e);
		}
		if (!onlyShowBuyApp) {
			return;
		}
		// 根据许可基础服务获取可用应用id集合
		Set<String> apps = LicenseServiceHelper.getAvailableApps();
		// An empty license result skips the filter rather than removing every app.
		if (apps == null || apps.size() == 0) {
			return;
		}
		logger.info("根据许可获取应用：" + apps.toString());
		for (Iterator iterAllApp = allApps.iterator(); iterAllApp.hasNext();) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			for (Iterator iterCloudAndApp = cloudAndApp.iterator(); iterCloudAndApp.hasNext();) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) { // 应用
					String isv = cloudOrApp.getString("isv");
					// Only apps whose "isv" equals the literal checked here are held to the
					// license list. Apps with any other or a missing isv always stay.
					if (!"kingdee".equals(isv)) {
						continue;
					}
					String appId = cloudOrApp.getString("id");
					if (!apps.contains(appId)) {
						iterCloudAndApp.remove();
					}
				}
			}
			// A group that is left with only its cloud is dropped.
			if (cloudAndApp.size() == 1) {
				iterAllApp.remove();
			}
		}
		if (logDebugOut()) {
			logger.info("PortalUsableFuncUtil--filterLicenseBuyApps:" + getAppIdsFormJsonArray(allApps).toString());
		}
	}

	/**
	 * 过滤集合中一些特殊应用和云
	 * @param allApps
	 * @param userId
	 */
	private void filterAppsOther(JSONArray allApps, Long userId) {
		//按环境不允许展示的应用
		Set<String> appIds = hideAppIds();
		// Copied into a new set so that adding the other sources never changes the set from
		// hideAppIds.
		Set<String> allHideAppIds = new HashSet<>(appIds);

		//禁用的应用
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		// A null or empty result from the management service adds nothing.
		if(!CollectionUtils.isEmpty(disabledAppIds)){
			allHideAppIds.addAll(disabledAppIds);
		}

		// 自定义扩展 不允许展示的应用
		List<IPortalAppMenuFacade> facadeImpls = portalAppFacade.getFacadeImpl();
		// An extension that throws is logged and skipped, so the other extensions still add their
		// ids.
		for (IPortalAppMenuFacade facadeImpl : facadeImpls) {
			try {
				Set<String> hideAppIds = facadeImpl.getHideAppIds(userId);
				if (!CollectionUtils.isEmpty(hideAppIds)) {
					logger.debug(
							String.format("hideAppIds className:%s, result:%s", facadeImpl.getClass().getName(),
									JSONArray.toJSONString(hideAppIds)));
					allHideAppIds.addAll(hideAppIds);
				}
			} catch (Exception e) {
				logger.info("getHideAppIds error", e);
			}
		}
		// Starts empty, so if the metadata lookup fails no app is hidden by id. The OEM cloud
		// removal still runs.
		Map<String, Set<String>> appGroupByCloud = new HashMap<>(0);
		try {
			// Map<id, appInfo>
			Map<String, AppInfo> appIdInfo = PortalAppMetaDataUtils.getAppIdInfo(allHideAppIds);
			// Groups the hidden app ids by their cloud id, so each group checks only the ids that
			// belong to its own cloud.
			appGroupByCloud = appIdInfo.values().stream().collect(Collectors.groupingBy(AppInfo::getCloudId,
					Collectors.mapping(AppInfo::getId, Collectors.toSet())));
		} catch (Exception e) {
			logger.info("appGroupByCloud error", e);
		}
		boolean oemEnv=DevVerifyServiceHelper.isOEMEnv();
		for (Iterator iterAllApp = allApps.iterator(); iterAllApp.hasNext();){
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			JSONObject cloudObj = (JSONObject) cloudAndApp.get(0);
			String cloudId = cloudObj.getString("id");
			//oem环境过滤掉部分云
			if(oemEnv) {
				// In an OEM environment, whole groups whose cloud id matches one of these three
				// fixed values, ignoring case, are removed at once.
				String  cloudICC ="0B+E5YAC2OJF";
				String	cloudEIP="TODW24AWKSU";
				String	cloudDATA="18Y35CVM2EDB";
				if(cloudICC.equalsIgnoreCase(cloudId)||cloudEIP.equalsIgnoreCase(cloudId)||cloudDATA.equalsIgnoreCase(cloudId)) {
					iterAllApp.remove();
					continue;
				}
			}
			// Taken from element 0's id, before the inner loop reads the cloud again.
			Set<String> appIdsByCloud = appGroupByCloud.get(cloudId);
			for (Iterator iterCloudAndApp = cloudAndApp.iterator(); iterCloudAndApp.hasNext();) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") != null) { //云
					cloudId = cloudOrApp.getString("id");
					// When the cloud has no hidden apps, the inner loop stops early and leaves all
					// of that group's apps.
					if (!appGroupByCloud.containsKey(cloudId)) {
						break;
					}
				}
				if (cloudOrApp.get("iscloud") == null) { //应用
					String appId = cloudOrApp.getString("id");
					// Apps of this cloud whose id is in the hidden set are removed.
					if (appIdsByCloud != null && appIdsByCloud.contains(appId)) {
						iterCloudAndApp.remove();
					}
				}
			}
			//移除没有应用的云
			if (cloudAndApp.size() == 1) {
				// A group that is left with only its cloud is dropped.
				iterAllApp.remove();
			}
		}
		if (logDebugOut()) {
			logger.info("PortalUsableFuncUtil--filterAppsOther:" + getAppIdsFormJsonArray(allApps).toString());
		}
	}

	/**
	 * Builds the fixed set of app ids to hide for this environment. One id is added depending on
	 * whether the tenant is public, several more in an OEM environment, and one more unless this
	 * is the master tenant or the tenant system.
	 */
	private Set<String> hideAppIds(){
		Set<String> hideAppIds = new HashSet<>(0);
		String pubTenantType = LicenseServiceHelper.getPubTenantType();
		String  env=ResManager.loadKDString("获取环境是公有云还是私有云:", "PortalUsableFuncUtil_6", BOS_PORTAL_PLUGIN, new Object[0]);
		boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
		logger.debug(env+pubTenantType+", isoemEnv:"+oemEnv);
		// The tenant type string is parsed as a boolean, so anything other than "true", ignoring
		// case, counts as not public.
		boolean isPublicEnv = Boolean.parseBoolean(pubTenantType);
		if(!isPublicEnv){
			hideAppIds.add("15=QTSHP67U2");
		}
		else {
			hideAppIds.add("4SMT42ZY+HJA");
		}
		// An id may be added twice, once here and once in the public branch; the set keeps one
		// copy.
		if(oemEnv){
			hideAppIds.add("0a1f79d700004fac");
			hideAppIds.add("1NQVPX8=O1QC");
			hideAppIds.add("0ZQNLAW1/TKF");
			hideAppIds.add("3V/T0S8J3=5O");
			hideAppIds.add("4SMT42ZY+HJA");
		}
		// The last id is hidden only when both checks are false.
		boolean isMaster = TenantUtils.isMasterTenant();
		boolean isTenantSystem = TenantUtils.isTenantSystem();
		if(!isMaster && !isTenantSystem){
			hideAppIds.add("3J+CLX26ZXMO");
		}
		return hideAppIds;
	}

	/***
	 * 获取所有应用,是否包含无代码应用
	 * @param includNoCodeApp
	 * @return
	 */
	public JSONArray getAllAppsInSystem(boolean includNoCodeApp) {
		// The no-code apps are added without going through gray flags or any filter.
		JSONArray allApps = getAllAppsInSystem();
		if (includNoCodeApp)
			addNoCodeApps(allApps);
		return allApps;
	}

	/**
	 * The no-code apps for the current user arrive as one JSONArray and are added to the list as
	 * one extra group. Its element 0 is therefore expected to be a cloud, like the other groups.
	 */
	private void addNoCodeApps(JSONArray allApps) {
		if (allApps == null) {
			return;
		}
		// Does nothing when the list is null or the no-code service returns null.
		JSONArray noCodeApps = NoCodeAppUtils.getNoCodeApps(RequestContext.get().getCurrUserId());
		if (noCodeApps != null)
			allApps.add(noCodeApps);

	}

	/**
	 * Changes the array returned by getUserHasPerAppWithCache. The no-code group is not written
	 * back to the cache.
	 */
	public JSONArray getUserHasPerAppIncludNoCode() {
		JSONArray userHasPerApp = getUserHasPerAppWithCache();
		addNoCodeApps(userHasPerApp);
		return userHasPerApp;
	}

	/**
	 * getUserHasPerAppWithCache 需要页面缓存，如果同时对分组进行修改，可能会出现用户分组应用展示不及时的情况。
	 * 
	 * @return
	 */
	public JSONArray getUserHasPerAppWithCache() {
		// On a cache hit, the stored JSON is parsed into a new array each time, so callers can
		// change it without touching the cache.
		String userAppCacheData = decompressJson(getFromMainViewPageCache(HAS_PERM_APP));
		JSONArray userHasPerApp = null;
		// A miss, a missing view, or data that cannot be decompressed all give an empty or null
		// string, so the list is rebuilt.
		if (StringUtils.isNotEmpty(userAppCacheData)) {
			userHasPerApp = JSONArray.parseArray(userAppCacheData);
		} else {
			JSONArray allApps = getAllAppsInSystem();
			userHasPerApp = getAppsAfterFilter(allApps, RequestContext.get().getCurrUserId());
			// Only an array that compressed without error is cached. If compression returns null,
			// the cache is not written and the next call rebuilds the list.
			String compressJson = compressJson(userHasPerApp.toJSONString());
			if (StringUtils.isNotBlank(compressJson)) {
				putMainViewPageCache(HAS_PERM_APP, compressJson);
			}
		}
		return userHasPerApp;
	}

	public JSONArray getFilterBySchemeAppsWithCache() {
		// Same cache pattern as getUserHasPerAppWithCache, under the FINAL_FILTER_APP key.
		String myAppCache = decompressJson(getFromMainViewPageCache(FINAL_FILTER_APP));
		if (StringUtils.isNotEmpty(myAppCache)) {
			return JSONArray.parseArray(myAppCache);
		}
		// With no apps in the system, an empty array is returned and nothing is cached.
		JSONArray allApps = getAllAppsInSystem();
		if (allApps == null || allApps.size() == 0) {
			return new JSONArray();
		}
		// The permission list may be loaded from HAS_PERM_APP or filled into it; this method reads
		// the cache first.
		JSONArray hasPerApps = getUserHasPerAppWithCache();
		JSONArray noCodeApps = NoCodeAppUtils.getNoCodeApps(RequestContext.get().getCurrUserId());
		if (noCodeApps != null) {
			allApps.add(noCodeApps);
			// Adding the no-code group to both arrays lets those apps survive the intersection in
			// getFilterApps.
			hasPerApps.add(noCodeApps);
		}
		// Always asks for the user scheme, so the tenant default is used only when the user has no
		// personal scheme.
		JSONArray filterBySchemeApps = getApps(allApps, RequestContext.get().getCurrUserId(),
				AppSchemeType.USERSCHEME);
		// The scheme layout is limited to permitted apps. Apps without their own "opentype" take
		// it from the permission list.
		JSONArray finalFilterApp = getFilterApps(filterBySchemeApps, hasPerApps);
		// null means the user has no permitted apps. An empty array is returned and not cached, so
		// the next call tries again.
		if (finalFilterApp == null) {
			return new JSONArray();
		}
		String compressJson = compressJson(finalFilterApp.toJSONString());
		if (StringUtils.isNotBlank(compressJson))
			putMainViewPageCache(FINAL_FILTER_APP, compressJson);
		return finalFilterApp;
	}

	public Map<String, Object> getSchemeAppNumAndNameMap() {
		// Returns the map of app number to name. The cloud map is only cached, under
		// SCHEME_CLOUD_NUMANDNAME, and is not returned.
		String myAppMapCache = decompressJson(getFromMainViewPageCache(SCHEME_APP_NUMANDNAME));
		if (StringUtils.isNotEmpty(myAppMapCache)) {
			return SerializationUtils.fromJsonString(myAppMapCache, Map.class);
		}
		// May fill FINAL_FILTER_APP and HAS_PERM_APP as a side effect.
		JSONArray schemeApps = getFilterBySchemeAppsWithCache();
		if (schemeApps == null) {
			return new HashMap<>(0);
		}
		Map<String, Object> appMap = new HashMap<>(0);
		Map<String, Object> cloudMap = new HashMap<>(0);
		for (Iterator iterAllApp = schemeApps.iterator(); iterAllApp.hasNext();) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			for (Iterator iterCloudAndApp = cloudAndApp.iterator(); iterCloudAndApp.hasNext();) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				// The name is stored as it appears in the JSON, which may be a multilingual object
				// rather than a plain string.
				Object name = cloudOrApp.get(NAME);
				if (cloudOrApp.get("iscloud") == null) { // 应用
					String number = cloudOrApp.getString("number");
					// Apps without a number are skipped. Clouds are always stored by their id.
					if (number == null) {
						continue;
					}
					appMap.put(number, name);
				} else {// 云
					String cloudId = cloudOrApp.getString("id");
					cloudMap.put(cloudId, name);
				}

			}
		}
		// When serialization or compression fails, the result is still returned but is not cached.
		String compressJson = compressJson(SerializationUtils.toJsonString(appMap));
		if (StringUtils.isNotBlank(compressJson))
			putMainViewPageCache(SCHEME_APP_NUMANDNAME, compressJson);
		// Both maps are written on a cache miss, but on a hit only the app map is read back.
		String compressJsonCloudMap = compressJson(SerializationUtils.toJsonString(cloudMap));
		if(StringUtils.isNotBlank(compressJsonCloudMap)) {
			putMainViewPageCache(SCHEME_CLOUD_NUMANDNAME, compressJsonCloudMap);
		}
		return appMap;
	}

	/**
	 * Returns null when the number is not among the user's scheme apps.
	 */
	public String getAppSelfName(String appNum) {
		Map<String, Object> schemeAppNumAndNameMap = getSchemeAppNumAndNameMap();
		Object name = schemeAppNumAndNameMap.get(appNum);
		if (name == null) {
			return null;
		}
		// The name is written back to JSON so it can be parsed as a LocaleString.
		String localName = JSONArray.toJSONString(name);
		try {
			// If parsing fails, the exception is dropped and the JSON text of the name is
			// returned.
			LocaleString localeString = (LocaleString) SerializationUtils.fromJsonString(localName, LocaleString.class);
			localName = localeString.getLocaleValue();
		} catch (Exception e) {

		}
		return localName;
	}

	/**
	 *
	 * @param filterBySchemeApps
	 *            :方案配置应用
	 * @param hasPerApps
	 *            :用户权限应用
	 * @return <方案配置应用,使用hasPerApps的opentype属性>
	 * 
	 */
	private JSONArray getFilterApps(JSONArray filterBySchemeApps, JSONArray hasPerApps) {
		// With no scheme layout, the permission list is returned unchanged.
		if (filterBySchemeApps == null || filterBySchemeApps.size() == 0) {
			return hasPerApps;
		}
		// null here means there is nothing to show. The caller turns it into an empty array.
		if (hasPerApps == null || hasPerApps.size() == 0) {
			return null;
		}
		// For app ids that appear more than once, the open type seen last wins.
		Map<String, String> appsMap = new HashMap<String, String>();// map<id,opentype>
		for (Iterator iterAllApp = hasPerApps.iterator(); iterAllApp.hasNext();) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();// 应用对应的云id
			for (Iterator iterCloudAndApp = cloudAndApp.iterator(); iterCloudAndApp.hasNext();) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {// 应用
					String id = cloudOrApp.getString("id");
					if (StringUtils.isNotBlank(id)) {
						String openType = cloudOrApp.getString("opentype");
						appsMap.put(id, openType);
					}
				}
			}
		}

		for (Iterator iterAllApp = filterBySchemeApps.iterator(); iterAllApp.hasNext();) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();// 应用对应的云id
			for (Iterator iterCloudAndApp = cloudAndApp.iterator(); iterCloudAndApp.hasNext();) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) { // 应用
					String id = cloudOrApp.getString("id");
					// Apps in the scheme that are not in the permission list are removed. Apps
					// with a blank id are kept.
					if (StringUtils.isNotBlank(id) && !appsMap.containsKey(id)) {
						iterCloudAndApp.remove();
					} else {
						String openType = cloudOrApp.getString("opentype");
						if (StringUtils.isEmpty(openType)) {
							// An open type the scheme already holds is kept. Only an empty one is
							// filled in from the permission list.
							cloudOrApp.put("opentype", appsMap.get(id));
						}
					}
				}
			}
			// A group that is left with only its cloud is dropped, so a scheme cloud with no
			// permitted apps disappears.
			if (cloudAndApp.size() == 1) {
				iterAllApp.remove();
			}
		}
		return filterBySchemeApps;
	}

	/**
	 * Clears only the scheme-based and app-name caches. HAS_PERM_APP and the cloud-name cache
	 * remain, so permission results are reused until the page cache is cleared.
	 */
	public void removePageCache() {
		removeFromMainViewPageCache(FINAL_FILTER_APP);
		removeFromMainViewPageCache(SCHEME_APP_NUMANDNAME);
	}

	// ---PageCache操作方法
	private String getFromMainViewPageCache(String key) {
		// A null view or main view throws inside the try and gives null, which callers treat as a
		// cache miss.
		try {
			IPageCache pageCache = view.getMainView().getPageCache();
			return pageCache.get(key);
		} catch (Exception e) {
			// 获取不到页面缓存时返回null
		}

		return null;
	}

	/**
	 * A failed write is only logged, and callers go on with the result they computed.
	 */
	private void putMainViewPageCache(String key, String value) {
		try {
			IPageCache pageCache = view.getMainView().getPageCache();
			pageCache.put(key, value);
		} catch (Exception e) {
			logger.info("putMainViewPageCache fail", e);
		}
	}

	/**
	 * A failure is only logged.
	 */
	private void removeFromMainViewPageCache(String key) {
		try {
			IPageCache pageCache = view.getMainView().getPageCache();
			pageCache.remove(key);
		} catch (Exception e) {
			logger.info("removeFromMainViewPageCache fail", e);
		}
	}

	/**
	 * gzip压缩
	 */
	private String compressJson(String jsonStr) {
		// Blank input is returned unchanged, so an empty string is never cached.
		if (StringUtils.isBlank(jsonStr))
			return jsonStr;
		long start = System.currentTimeMillis();
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
			// The text is encoded as UTF-8 before compression. decompressJson reads it back with
			// the same charset.
			gzip.write(jsonStr.getBytes(StandardCharsets.UTF_8)); // 压缩json
			// finish writes the gzip trailer before the bytes are taken. Without it the data would
			// be cut short and could not be decompressed.
			gzip.finish();
			// Base64 turns the binary gzip output into text so it can be stored as a string in the
			// page cache.
			String result = Base64.getEncoder().encodeToString(bos.toByteArray());
			logger.debug(RequestContext.get().getTraceId() + "|" + (System.currentTimeMillis() - start) + " ms");
			return result;
		} catch (Exception e) {
			// Returns null on any error, and callers then skip writing the cache.
			return null;
		}
	}

	/*
	 * gzip解压
	 */
	public static String decompressJson(String compressedStr) {
		// A null or blank input is returned unchanged. The callers' isNotEmpty check then treats
		// it as a cache miss.
		if (StringUtils.isBlank(compressedStr)) {
			return compressedStr;
		}
		long start = System.currentTimeMillis();
		// Invalid Base64 or input that is not gzip throws here, and the method returns null.
		try (ByteArrayInputStream bis = new ByteArrayInputStream(Base64.getDecoder().decode(compressedStr));
				GZIPInputStream gzip = new GZIPInputStream(bis);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
			byte[] buffer = new byte[1024];
			int len;
			// Reads in 1024-byte chunks until the end of the stream, so data of any size is
			// restored in full.
			while ((len = gzip.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// Decoded as UTF-8 to match compressJson.
			String result = bos.toString(StandardCharsets.UTF_8.name());
			logger.debug(RequestContext.get().getTraceId() + "|" + (System.currentTimeMillis() - start) + " ms");
			return result;
		} catch (Exception e) {

		}
		// Reached only after an exception was ignored, so a corrupt cache entry counts as a miss.
		return null;
	}
}
