/*
 * Looks up application metadata from AppMetadataCache and builds one menu list per application for
 * the portal. Menu building first maps each requested app to an app number and app id. It then
 * collects base menus by number, Qing menus loaded through reflection, and menus from
 * published-menu extension plugins. Most lookups take a single-app path when exactly one key is
 * given and otherwise scan the whole cache. Lookup failures are logged at info level and give
 * empty or null results instead of exceptions.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.IPublishedMenuExtService;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang.reflect.MethodUtils;


public class PortalAppMetaDataUtils {

    private static final Log logger = LogFactory.getLog(PortalAppMetaDataUtils.class);

    /**
     * Returns the requested apps keyed by id; an empty or null set gives an empty map. With one id
     * only that app is fetched, and any exception during the lookup is logged and leaves the map
     * empty. With several ids every cached app is scanned and only those whose id is in the set
     * are kept, so unmatched ids are simply absent.
     */
    public static Map<String, AppInfo> getAppIdInfo(Set<String> appIds) {
        Map<String, AppInfo> allIdAppInfo = new HashMap<>(0);
        if (CollectionUtils.isEmpty(appIds)) {
            return allIdAppInfo;
        }

        if (appIds.size() == 1) {
            String appId = new ArrayList<>(appIds).get(0);
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                allIdAppInfo.put(appInfo.getId(), appInfo);
            } catch (Exception e) {
                logger.info("getAppInfo error", e);
            }
            return allIdAppInfo;
        }

        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

        allIdAppInfo = allAppInfo.values().stream().filter(appInfo -> appIds.contains(appInfo.getId()))
                .collect(Collectors.toMap(AppInfo::getId, i -> i));

        return allIdAppInfo;
    }

    /**
     * Same lookup as getAppIdInfo but matched and keyed by app number; for a single element the
     * number itself is passed to AppMetadataCache.getAppInfo.
     */
    public static Map<String, AppInfo> getAppNumInfo(Set<String> appNums) {
        Map<String, AppInfo> allIdAppInfo = new HashMap<>(0);
        if (CollectionUtils.isEmpty(appNums)) {
            return allIdAppInfo;
        }

        if (appNums.size() == 1) {
            String appNum = new ArrayList<>(appNums).get(0);
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
                allIdAppInfo.put(appInfo.getNumber(), appInfo);
            } catch (Exception e) {
                logger.info("getAppInfo error", e);
            }
            return allIdAppInfo;
        }

        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

        allIdAppInfo = allAppInfo.values().stream().filter(appInfo -> appNums.contains(appInfo.getNumber()))
                .collect(Collectors.toMap(AppInfo::getNumber, i -> i));

        return allIdAppInfo;
    }

    public static Map<String, List<AppMenuInfo>> getAppIdAndAllMenuByAppIds(Set<String> appIds) {
        return getAppIdAndAllMenuByAppIds(appIds, true);
    }

    /**
     * Lets the caller skip Qing and extension menus; the number-to-id map is always resolved from
     * the ids.
     */
    public static Map<String, List<AppMenuInfo>> getAppIdAndAllMenuByAppIds(Set<String> appIds, boolean includeQingMenu) {
        return getAppIdAndAllMenuByAppIds(appIds, null, includeQingMenu);
    }

    /**
     * Returns each app's menu list keyed by app id. A non-empty appNumAndIdMapParams is used as is
     * instead of resolving the ids, so its keys must be app numbers and its values app ids. Qing
     * menus (fetched by id) and extension menus (fetched by number) are loaded only when
     * includeQingMenu is true; either map may be null, and both are read by app number.
     */
    public static Map<String, List<AppMenuInfo>> getAppIdAndAllMenuByAppIds(Set<String> appIds, Map<String, String> appNumAndIdMapParams, boolean includeQingMenu) {
        if (CollectionUtils.isEmpty(appIds)) {
            return new HashMap<>(0);
        }

        Map<String, String> appNumAndIdMap = getAppNumAndIdMap(appIds, appNumAndIdMapParams);
        Map<String, List<AppMenuInfo>> result = new HashMap<>(appNumAndIdMap.size());

        Map<String, List<AppMenuInfo>> qingMenuByAppIds = null;
        Map<String, List<AppMenuInfo>> publishedMenuByBizAppIds = null;

        if (includeQingMenu) {
            qingMenuByAppIds = getQingMenuByAppIds(new ArrayList<>(appNumAndIdMap.values()));
            publishedMenuByBizAppIds = getPublishedMenuByBizAppIds(appNumAndIdMap.keySet());
        }

        Map<String, List<AppMenuInfo>> allAppMenus = getAppMenusByAppNums(appNumAndIdMap.keySet());
        for (Map.Entry<String, String> appEntry : appNumAndIdMap.entrySet()) {
            String appNum = appEntry.getKey();
            String appId = appEntry.getValue();

            // With several requested apps, base, Qing and extension menus are joined in that order
            // without sorting, and an app with no base menus still gets an entry.
            if (appIds.size() != 1) {
                List<AppMenuInfo> appMenuInfos = allAppMenus.get(appNum);
                if (appMenuInfos == null) {
                    appMenuInfos = new ArrayList<>();
                }
                // Copied so that appending never alters the list taken from allAppMenus.
                List<AppMenuInfo> appMenuInfoList = new ArrayList<>(appMenuInfos);

                if (qingMenuByAppIds != null && qingMenuByAppIds.get(appNum) != null) {
                    appMenuInfoList.addAll(qingMenuByAppIds.get(appNum));
                }

                if (publishedMenuByBizAppIds != null && publishedMenuByBizAppIds.get(appNum) != null) {
                    appMenuInfoList.addAll(publishedMenuByBizAppIds.get(appNum));
                }

                result.put(appId, appMenuInfoList);
                continue;
            }

            // Only one app was requested. Base menus are copied, extension menus are appended, and
            // the list is sorted by seq. Qing menus are then merged in, and the loop stops after
            // this one entry.
            List<AppMenuInfo> baseMenuInfos = allAppMenus.get(appNum);
            List<AppMenuInfo> appMenuInfoList = baseMenuInfos == null ? new ArrayList<>() : new ArrayList<>(baseMenuInfos);

            if (publishedMenuByBizAppIds != null && publishedMenuByBizAppIds.get(appNum) != null) {
                appMenuInfoList.addAll(publishedMenuByBizAppIds.get(appNum));
            }

            // Ascending by seq with null treated as 0; List.sort is stable, so equal seqs keep
            // their order. Example: seqs 3, null, 1 sort to null, 1, 3.
            appMenuInfoList.sort((a, b) -> {
                Short seq = a.getSeq() == null ? Short.valueOf("0") : a.getSeq();
                Short seq1 = b.getSeq() == null ? Short.valueOf("0") : b.getSeq();
                return seq.compareTo(seq1);
            });

            // Merged after sorting, so Qing menus keep their own order instead of being placed by
            // seq.
            if (qingMenuByAppIds != null && qingMenuByAppIds.get(appNum) != null) {
                appMenuInfoList = processQingAppMenuInfos(appMenuInfoList, qingMenuByAppIds.get(appNum));
            }

            result.put(appId, appMenuInfoList);
            break;
        }
        return result;
    }

    /**
     * Returns a new list with Qing menus placed after the regular menus but before help menus,
     * whose ids end with "#hpce", so help menus stay last. Example: [A, B#hpce, C] with Qing [Q]
     * gives [A, C, Q, B#hpce]. An empty Qing list returns an unchanged copy.
     */
    private static List<AppMenuInfo> processQingAppMenuInfos(List<AppMenuInfo> menusInfos, List<AppMenuInfo> qingMenuInfos) {

        List<AppMenuInfo> menuResult = new ArrayList<>(menusInfos);
        if (CollectionUtils.isEmpty(qingMenuInfos)) {
            return menuResult;
        }

        List<AppMenuInfo> helpMenuInfos = menuResult.stream().filter(menu -> menu.getId().endsWith("#hpce")).collect(Collectors.toList());
        menuResult.removeAll(helpMenuInfos);
        menuResult.addAll(qingMenuInfos);
        if (CollectionUtils.isNotEmpty(helpMenuInfos)) {
            menuResult.addAll(helpMenuInfos);
        }
        return menuResult;
    }

    /**
     * The caller's map is used only when it is non-null and non-empty; otherwise the map is built
     * from the ids.
     */
    private static Map<String, String> getAppNumAndIdMap(Set<String> appIds, Map<String, String> appNumAndIdMapParams) {
        if (appNumAndIdMapParams != null && !appNumAndIdMapParams.isEmpty()) {
            return appNumAndIdMapParams;
        } else {
            return getAppNumAndIdMap(appIds);
        }
    }

    /**
     * Maps app number to app id. For one element the key comes from getAppId() and the value from
     * getId(), and a failed lookup is logged and gives an empty map. For several, each element is
     * tried first as a key of the full app map and then as an app id. Unresolved elements are
     * dropped, and when two apps share a number the first one met wins.
     */
    public static Map<String, String> getAppNumAndIdMap(Set<String> appIds) {
        if (CollectionUtils.isEmpty(appIds)) {
            return new HashMap<>(0);
        }

        Map<String, String> appNumAndIdMap = new HashMap<>(0);

        if (appIds.size() == 1) {
            String appId = new ArrayList<>(appIds).get(0);
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                appNumAndIdMap.put(appInfo.getAppId(), appInfo.getId());
            } catch (Exception e) {
                logger.info("getAppInfo error", e);
            }
        } else {
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            Map<String, AppInfo> allIdAppInfo = allAppInfo.values().stream()
                    .collect(Collectors.toMap(AppInfo::getId, i -> i));

            appNumAndIdMap = appIds.stream().map(appId -> {
                AppInfo appInfo = allAppInfo.get(appId);
                if (appInfo == null) {
                    appInfo = allIdAppInfo.get(appId);
                }
                return appInfo;
            }).filter(Objects::nonNull)
                    .collect(Collectors.toMap(AppInfo::getNumber, AppInfo::getId, ((k1, k2) -> k1)));
        }
        return appNumAndIdMap;
    }

    /**
     * For one element, that element is used to fetch both the app info and its menus, and the
     * result is keyed by the info's getAppId(); failures are logged and leave the map empty. For
     * several, apps without a menu list in the full menu map are skipped, so callers must handle
     * missing keys.
     */
    private static Map<String, List<AppMenuInfo>> getAppMenusByAppNums(Set<String> appNums) {
        Map<String, List<AppMenuInfo>> appMenus = new HashMap<>(0);
        if (CollectionUtils.isEmpty(appNums)) {
            return appMenus;
        }
        if (appNums.size() == 1) {
            String appId = new ArrayList<>(appNums).get(0);
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                List<AppMenuInfo> menusInfos = AppMetadataCache.getAppMenusInfoByAppId(appId);

                appMenus.put(appInfo.getAppId(), menusInfos);
            } catch (Exception e) {
                logger.info("getAppInfo error", e);
            }
        } else {
            Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
            appNums.forEach(appNum -> {
                List<AppMenuInfo> appMenuInfos = allAppMenus.get(appNum);
                if (appMenuInfos != null)
                    appMenus.put(appNum, appMenuInfos);
            });
        }
        return appMenus;
    }

    /**
     * Calls the Qing plugin class through reflection, so it is needed only at run time. If the
     * class cannot be loaded or the call fails, the error is logged and null is returned. An empty
     * input gives an empty map and a null result gives null; otherwise menus are grouped by
     * getAppId().
     */
    public static Map<String, List<AppMenuInfo>> getQingMenuByAppIds(List<String> appIds) {
        if (CollectionUtils.isEmpty(appIds)) {
            return new HashMap<>(0);
        }

        try {
            Class qingAppMenuUtil = Class.forName("kd.bos.qing.plugin.appmenu.PublishedAppMenuUtil");
            List<AppMenuInfo> qingMenus = (List<AppMenuInfo>) MethodUtils.invokeStaticMethod(qingAppMenuUtil,
                    "getPublishedAppQingMenuListByAppIds", appIds);
            if (qingMenus == null) {
                return null;
            }
            logger.info("getQingMenuByAppIds:" + SerializationUtils.toJsonString(qingMenus));
            return qingMenus.stream().collect(Collectors.groupingBy(AppMenuInfo::getAppId));
        } catch (Exception e) {
            logger.info("getQingMenuByAppIds--error", e);
        }
        return null;
    }

    /**
     * Loads the extension plugins registered under this key; a failure is logged and yields null
     * rather than an empty list.
     */
    private static List<IPublishedMenuExtService> getPublishedMenuExtService() {
        List<IPublishedMenuExtService> plugins = null;
        try {
            PluginProxy<IPublishedMenuExtService> pluginProxy = PluginProxy.create(null, IPublishedMenuExtService.class,
                    "BOS_SVC_PORTAL_PUBLISHEDMENU", null);
            plugins = pluginProxy.getPlugins();
        } catch (Exception e) {
            logger.info("getPublishedMenuExtService error", e);
        }

        return plugins;
    }

    /**
     * Passes the same app set to every plugin and merges the results by key. Returns null when no
     * plugin exists; otherwise returns a map that may be empty.
     */
    private static Map<String, List<AppMenuInfo>> getPublishedMenuByBizAppIds(Set<String> appIds) {
        List<IPublishedMenuExtService> services = getPublishedMenuExtService();

        if (services == null || services.isEmpty()) {
            return null;
        }

        Map<String, List<AppMenuInfo>> resultMap = new HashMap<>(0);

        services.forEach(plugin -> {
            if (plugin != null) {
                Map<String, List<AppMenuInfo>> data = null;
                // Each plugin call is guarded on its own, so one failing plugin leaves data null
                // and the others still contribute.
                try {
                    data = plugin.getPublishedMenus(appIds);
                } catch (Exception e) {
                    logger.info("getPublishedMenuByBizAppIds error", e);
                }
                logger.debug(String.format("getPublishedMenuByBizAppId--plugin:%s, result:%s",
                        plugin.getClass().getName(), JSONArray.toJSONString(data)));

                if (data != null && data.size() > 0) {
                    data.forEach((k, v) -> {
                        // The first list for a key is stored as the plugin returned it, and lists
                        // from later plugins are appended to it in place, in plugin order.
                        List list = resultMap.merge(k, v, (v1, v2) -> {
                            v1.addAll(v2);
                            return v1;
                        });
                    });
                }
            }
        });
        return resultMap;
    }

    /**
     * Returns extension menus for one app id, or null when no plugin is registered or none
     * returned that key.
     */
    public static List<AppMenuInfo> getPublishedMenus(String appId) {

        Set<String> appIds = new HashSet<>();
        appIds.add(appId);

        Map<String, List<AppMenuInfo>> data = getPublishedMenuByBizAppIds(appIds);

        return (data != null) ? data.get(appId) : null;
    }


}
