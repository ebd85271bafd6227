/*
 * Works out which application menus a user may see. getNoPermMenuByAppIds applies app-level rules
 * (admin, blacklist, all-user app, the user's business apps) and then a permission item per form.
 * getHideMenuIdsByBizAppIds asks the plugins of extension point BOS_SVC_PORTAL_APPMENU which menus
 * to hide. getHideMenuByAppIdsWithoutPerm merges both results, and getHasPermMenuByAppId filters
 * one app's menus by that union. Qing menus are cached as JSON in the page cache given to the
 * constructor.
 */
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.PortalAppMetaDataUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 门户菜单服务：用户可见与不可见的应用菜单（应用元数据、权限与菜单扩展服务）
 */
public class PortalMenuService {

    private static final Log logger = LogFactory.getLog(PortalMenuService.class);

    /**
     * 浏览权限项
     */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /**
     * 新增权限项
     */
    private static final String ADD_PERM_ITEM = "47156aff000000ac";

    /**
     * Holds the Qing menu JSON under "qingMenus_" plus the app id, for as long as this page cache
     * lives.
     */
    private final IPageCache pageCache;

    public PortalMenuService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * 用户有权限且未被扩展隐藏的应用菜单
     *
     * @param userId 用户id
     * @param appId 应用id
     * @param includeQingMenu 是否包含轻分析与商店发布的菜单
     */
    public List<AppMenuInfo> getHasPermMenuByAppId(Long userId, String appId, boolean includeQingMenu) {
        // A one-element set lets the multi-app helpers serve a single app.
        Set<String> appIds = Collections.singleton(appId);
        List<AppMenuInfo> menus = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appIds, includeQingMenu).get(appId);
        // Null, not an empty list, when the metadata helper has no menu list for the app, so
        // callers can tell "unknown app" from "nothing visible".
        if (menus == null) {
            return null;
        }
        // An app missing from the hidden map hides nothing. For example, menus m1, m2, m3 with m2
        // hidden give m1 and m3.
        Set<String> hidden = getHideMenuByAppIdsWithoutPerm(userId, appIds).getOrDefault(appId, Collections.emptySet());
        return menus.stream().filter(menu -> !hidden.contains(menu.getId())).collect(Collectors.toList());
    }

    /**
     * 轻分析菜单，按页面缓存
     */
    public List<AppMenuInfo> getQingMenuArray(String appId) {
        String cacheKey = "qingMenus_" + appId;
        // On a hit the cached JSON is parsed and returned, and metadata is never read.
        String cache = pageCache.get(cacheKey);
        if (cache != null) {
            return JSON.parseArray(cache, AppMenuInfo.class);
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        if (appInfo == null) {
            return null;
        }
        Map<String, List<AppMenuInfo>> qingMenus = PortalAppMetaDataUtils.getQingMenuByAppIds(Collections.singletonList(appInfo.getId()));
        List<AppMenuInfo> menus = qingMenus == null ? null : qingMenus.get(appInfo.getAppId());
        // Only a non-null list is cached, so an app without Qing menus is looked up again on every
        // call.
        if (menus != null) {
            pageCache.put(cacheKey, JSON.toJSONString(menus));
        }
        return menus;
    }

    /**
     * 用户无权限的菜单
     *
     * @return key:应用id value:无权限的菜单id
     */
    public Map<String, Set<String>> getNoPermMenuByAppIds(Long userId, Set<String> appIds) {
        Map<String, Set<String>> result = new HashMap<>();
        // Null or empty input gives an empty map. Apps without app info or without menus are also
        // left out of the result rather than given empty sets.
        if (appIds == null || appIds.isEmpty()) {
            return result;
        }
        // These permission lookups run once and are shared by every app in the loop.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        Set<String> blackApps = PermissionServiceHelper.getAppBlackSet(userId);
        List<String> userApps = PermissionServiceHelper.getUserBizApps(userId);
        Map<String, List<String>> checkForms = PermissionServiceHelper.getCheckPermAllUserAppEntMap();
        Map<String, List<AppMenuInfo>> allMenus = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appIds, false);
        for (String appId : appIds) {
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            List<AppMenuInfo> menus = allMenus.get(appId);
            if (app == null || menus == null) {
                continue;
            }
            // For an app that is not all-user, a non-admin user who lacks it among his business
            // apps gets every menu id marked. For example, an app with three menus yields all
            // three ids.
            Set<String> noPerm = new HashSet<>();
            // 全员应用：黑名单中的应用全部无权，否则只校验指定的表单；其他应用须有应用权限
            boolean appDenied = app.isAllUserApp() ? blackApps.contains(appId) : !isAdmin && !userApps.contains(appId);
            // For an all-user app, a null list here means none of its forms is checked, so its
            // menus stay visible.
            List<String> formsToCheck = checkForms.get(appId);
            for (AppMenuInfo menu : menus) {
                if (appDenied) {
                    noPerm.add(menu.getId());
                    continue;
                }
                String formId = menu.getFormId();
                // Admins, menus without a form, link menus, menus whose seq equals short -1, and
                // unlisted forms of all-user apps are never checked here.
                if (isAdmin || formId == null || "link".equals(menu.getMenuType()) || Short.valueOf((short) -1).equals(menu.getSeq())
                        || (app.isAllUserApp() && (formsToCheck == null || !formsToCheck.contains(formId)))) {
                    continue;
                }
                // 与打开菜单时相同：未设权限项的单据与基础资料校验新增，其他校验浏览
                String paramType = menu.getParamType();
                // Example: a menu with a blank permission and param type "billshowparameter" (the
                // comparison ignores case) is checked with ADD_PERM_ITEM, while a list menu is
                // checked with VIEW_PERM_ITEM.
                String permItem = StringUtils.isNotBlank(menu.getPermission()) ? menu.getPermission()
                        : "BillShowParameter".equalsIgnoreCase(paramType) || "BaseShowParameter".equalsIgnoreCase(paramType) ? ADD_PERM_ITEM : VIEW_PERM_ITEM;
                if (!PermissionServiceHelper.checkPermission(userId, appId, formId, permItem)) {
                    noPerm.add(menu.getId());
                }
            }
            // Every processed app gets an entry, even an empty set.
            result.put(appId, noPerm);
        }
        return result;
    }

    /**
     * 菜单扩展服务隐藏的菜单
     *
     * @return key:应用id value:隐藏的菜单id
     */
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Set<String> appIds) {
        Map<String, Set<String>> result = new HashMap<>();
        if (appIds == null || appIds.isEmpty()) {
            return result;
        }
        List<IPortalAppMenuExtService> services = new ArrayList<>();
        try {
            // A failure to create the plugin proxy is logged at info level and treated as having
            // no plugins, which gives an empty result.
            services.addAll(PluginProxy.create(null, IPortalAppMenuExtService.class, "BOS_SVC_PORTAL_APPMENU", null).getPlugins());
        } catch (Exception e) {
            logger.info("getPortalAppMenuExtService error", e);
        }
        if (services.isEmpty()) {
            return result;
        }
        // Each extension receives the full map of app id to all menu ids, built without Qing
        // menus.
        Map<String, Set<String>> appAndMenuMap = new HashMap<>();
        PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appIds, false).forEach((appId, menus) -> appAndMenuMap.put(appId,
                menus.stream().map(AppMenuInfo::getId).collect(Collectors.toSet())));
        for (IPortalAppMenuExtService service : services) {
            try {
                // Services are asked one by one and their answers are unioned. A service that
                // throws is logged and skipped, and the other services still count.
                Map<String, Set<String>> hidden = service.getHideMenuIdsByBizAppIds(userId, appAndMenuMap);
                if (hidden != null) {
                    hidden.forEach((appId, menuIds) -> {
                        // Entries for apps that were not requested, and null id sets, are dropped.
                        if (appIds.contains(appId) && menuIds != null) {
                            result.computeIfAbsent(appId, k -> new HashSet<>()).addAll(menuIds);
                        }
                    });
                }
            } catch (Exception e) {
                logger.info("getHideMenuIdsByBizAppIds error", e);
            }
        }
        return result;
    }

    /**
     * 用户不可见的菜单：无权限的与扩展隐藏的
     *
     * @return key:应用id value:不可见的菜单id
     */
    public Map<String, Set<String>> getHideMenuByAppIdsWithoutPerm(Long userId, Set<String> appIds) {
        // getNoPermMenuByAppIds returns a fresh HashMap, so extension-hidden ids are merged into
        // it in place. An app that only extensions hide gets a new entry.
        Map<String, Set<String>> result = getNoPermMenuByAppIds(userId, appIds);
        getHideMenuIdsByBizAppIds(userId, appIds).forEach((appId, menuIds) -> result.computeIfAbsent(appId, k -> new HashSet<>()).addAll(menuIds));
        return result;
    }

    /**
     * 删除用户收藏的菜单
     */
    public void deleteMarkMenu(Long userId, String menuId) {
        // Deletes the user's marked-menu rows that match both the user and the menu id.
        DeleteServiceHelper.delete("portal_usermarkedmenu",
                new QFilter[] { new QFilter("user", "=", userId), new QFilter("menu", "=", menuId) });
    }
}
