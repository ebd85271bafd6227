/*
 * Applies data-permission filtering to portal scheme cards through pluggable extensions.
 * getPermFilterCardInfo reads each card row and extracts the app, menu and form references in its
 * config. It hands them to every registered IPortalSchemeExtService plugin and merges their
 * answers into one CardResult per card id. Callers pass that map to getHideCardIds and hideCards
 * to drop cards left with nothing permitted from the layout JSON, and to filterCardConfig to prune
 * single items of a card's config. A null map means no filtering applies.
 */
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.service.dto.CardEntityInfo;
import kd.bos.portal.service.dto.CardParams;
import kd.bos.portal.service.dto.CardResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 解决方案数据权限过滤服务
 */
public class PortalSchemeService {

    //需要权限过滤的卡片类型
    private static List<String> filterCardTypeList = Stream.of(
            "bos_card_quicklaunch",
            "bos_card_billstats",
            "bos_card_billstats_list",
            "bos_card_custom")
            .collect(Collectors.toList());

    private static Log logger = LogFactory.getLog(PortalSchemeService.class);

    /**
     * 获取需要被隐藏的卡片列表
     */
    public Set<String> getHideCardIds(Map<String, CardResult> cardResults) {
        // Stays null when cardResults is null. Otherwise a card is hidden only if a plugin marked
        // it for handling and left it no entity infos, whether the list is empty or null. Cards
        // without params are never hidden.
        Set<String> hideCardIds = null;
        if(cardResults != null){
            hideCardIds = cardResults.values().stream()
                    .filter(cardResult -> {
                        CardParams cardParams = cardResult.getCardParams();
                        boolean isNeedHandle = cardResult.isNeedHandle();
                        if (cardParams == null) {
                            return false;
                        }
                        boolean isDataEmpty = CollectionUtils.isEmpty(cardParams.getCardEntityInfos());
                        return isNeedHandle && isDataEmpty;
                    })
                    .map(cardResult -> cardResult.getCardParams().getCardId())
                    .collect(Collectors.toSet());
        }
        return hideCardIds;
    }

    /**
     * 隐藏指定cardIds的卡片
     */
    public String hideCards(String layout, Set<String> cardIds) {
        // Null or empty ids return the layout string untouched, which skips JSON parsing and
        // re-serialization.
        if (CollectionUtils.isEmpty(cardIds)) {
            return layout;
        }
        List<Map<String, Object>> layoutList = (List) SerializationUtils.fromJsonString(layout, List.class);
        // The layout is a JSON array of item maps whose "i" value is the card id. Matching items
        // are dropped and the rest keep their order.
        List<Map<String, Object>> filterLayoutList = layoutList.stream().filter(layoutMap -> !cardIds.contains(layoutMap.get("i").toString())).collect(Collectors.toList());
        return SerializationUtils.toJsonString(filterLayoutList);
    }

    /**
     * 卡片配置信息的数据权限过滤
     */
    public void filterCardConfig(Map<String, CardResult> cardResultMap, String cardId, Map<String, String> configMap) {
        // Nothing is pruned when either map is null, when the card has no result, or when no
        // plugin marked it for handling.
        if (!(cardResultMap == null || configMap == null)) {
            CardResult cardResult = cardResultMap.get(cardId);
            if(cardResult == null) {
                return;
            }
            boolean isNeedHandle = cardResult.isNeedHandle();
            if (!isNeedHandle) {
                return;
            }
            CardParams cardParams = cardResult.getCardParams();
            List<CardEntityInfo> cardEntityInfos;
            if (cardParams != null && cardParams.getCardEntityInfos() != null) {
                cardEntityInfos = cardParams.getCardEntityInfos();
            } else {
                // With no params or entity infos the permitted set below is empty, so every
                // menu-bound item of a list or quick-launch card is removed.
                cardEntityInfos = new ArrayList<>();
            }

            String cardType = configMap.get("cardType");

            // Permission is decided by menu id only: an item survives when its menu id appears
            // among the entity infos the plugins kept.
            Set<String> hasPermMenuIds = cardEntityInfos.stream().map(CardEntityInfo::getMenuId).collect(Collectors.toSet());
            //过滤单据统计列表
            if ("bos_card_billstats_list".equals(cardType)) {
                Map<String, Object> billConfigInfo = CardUtils.getDetailConfigMap(configMap);
                if (billConfigInfo == null) {
                    return;
                }
                //删除没有的权限的项目，因为该类型卡片可以配置多个单据统计项目。
                Iterator<Map.Entry<String, Object>> configIter = billConfigInfo.entrySet().iterator();
                // Removing through the iterator keeps the traversal valid while entries are
                // deleted in place from the detail map. For example, with permitted menu ids {m1}
                // and items pointing to m1 and m2, only the m2 item is removed.
                while (configIter.hasNext()) {
                    Map.Entry<String, Object> valueObj = configIter.next();
                    Map<String, String> itemMap = (Map<String, String>) valueObj.getValue();
                    String billStatsMenuId = itemMap.get("menuid");
                    if (!hasPermMenuIds.contains(billStatsMenuId)) {
                        configIter.remove();
                    }
                }
                //过滤快捷入口
            } else if ("bos_card_quicklaunch".equals(cardType)) {
                Map<String, Object> configInfo = CardUtils.getDetailConfigMap(configMap);
                if (configInfo == null) {
                    return;
                }
                Iterator<Map.Entry<String, Object>> configIter = configInfo.entrySet().iterator();
                while (configIter.hasNext()) {
                    Map.Entry<String, Object> valueObj = configIter.next();
                    Map<String, String> itemMap = (Map<String, String>) valueObj.getValue();
                    String launchType = itemMap.get("launchType");
                    // Only items launched as menus carry a menu id; other launch types are left
                    // untouched whatever the permissions.
                    if ("launchType_menu".equalsIgnoreCase(launchType)) {
                        String menuId = itemMap.get("cache_sel_menuId");
                        if (!hasPermMenuIds.contains(menuId)) {
                            configIter.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取权限过滤的实现类
     *
     * @return 如果有多个方案管理权限过滤实现类则全部返回
     */
    public List<IPortalSchemeExtService> getPortalSchemePermService() {
        // Collects every implementation registered under the BOS_SVC_PORTAL_SCHEME_PERM extension
        // point. It stays null if the proxy cannot be created or queried, and the error is only
        // logged.
        List<IPortalSchemeExtService> plugins = null;
        try {
            PluginProxy<IPortalSchemeExtService> pluginProxy =
                    PluginProxy.create(null, IPortalSchemeExtService.class, "BOS_SVC_PORTAL_SCHEME_PERM", null);
            plugins = pluginProxy.getPlugins();
        } catch (Exception e) {
            logger.info("getPortalSchemePermService error", e);
        }
        return plugins;
    }

    /**
     * 根据 方案信息。获取需要过滤的卡片信息。
     *
     * @param dynamicObjects 当前全部方案信息。
     * @return 需要过滤的卡片信息。
     */
    public Map<String, CardResult> getPermFilterCardInfo(DynamicObject[] dynamicObjects) {
        // Without any plugin there is nothing to filter, and null tells callers to leave all cards
        // as they are.
        List<IPortalSchemeExtService> plugins = getPortalSchemePermService();
        if (CollectionUtils.isEmpty(plugins)) {
            return null;
        }
        Map<String, CardResult> cardResultMap = new HashMap<>();
        List<CardParams> cardParams = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String cardId = dynamicObject.getString("cardid");
            String cardType = dynamicObject.getString("cardtype");
            String configStr = dynamicObject.getString("config");
            if (StringUtils.isEmpty(cardId) || StringUtils.isEmpty(cardType)) {
                continue;
            }
            // Every card with an id and a type is registered first with needHandle false and no
            // entity infos. Plugin answers can therefore only be merged into known cards, and
            // cards with empty or unparseable config still appear unfiltered.
            cardResultMap.put(cardId, new CardResult(false, new CardParams(cardId, cardType, null)));
            if (StringUtils.isEmpty(configStr)) {
                continue;
            }
            // The stored config is normalised by CardUtils before JSON parsing. A parse failure is
            // logged and the card is left out of plugin filtering.
            configStr = CardUtils.convertToPureJson(configStr);
            Map<String, String> configMap;
            try {
                configMap = SerializationUtils.fromJsonString(configStr, Map.class);
            } catch (Exception e) {
                logger.info("cardConfig parse error：", e);
                continue;
            }
            // Only permission-relevant types that reference at least one app, menu or form are
            // sent to plugins.
            if(filterCardTypeList.contains(cardType)) {
                List<CardEntityInfo> cardEntityInfos = parseCardConfig(configMap);
                if(CollectionUtils.isNotEmpty(cardEntityInfos)) {
                    cardParams.add(new CardParams(cardId, cardType, cardEntityInfos));
                }
            }
        }
        // No card needs checking, so plugins are not called and null is returned.
        if(cardParams.size() == 0){
            return null;
        }
        // Every plugin receives the same cardParams list. A plugin that throws or returns nothing
        // leaves the map unchanged, and the other plugins still run.
        plugins.forEach(plugin -> {
            List<CardResult> results = null;
            try {
                results = plugin.filterPortalSchemeCard(cardParams);
            } catch (Exception e) {
                logger.info("filterPortalSchemeCard", e);
            }
            if(CollectionUtils.isEmpty(results)){
                return;
            }
            results.forEach(card -> replaceCardResultMap(cardResultMap,card));
        });
        return cardResultMap;
    }

    /**
     * Merges one plugin answer into the card's entry. Answers that don't ask for handling, that
     * lack params or that name unknown card ids are ignored, so one plugin cannot undo another's
     * filtering. The first answer replaces the entry's entity infos; later answers keep only the
     * entries whose form number and menu id they also list. For example, if plugin A keeps forms {F1,F2} and
     * plugin B keeps {F2,F3}, the card ends with A's F2 entry.
     */
    private void replaceCardResultMap(Map<String, CardResult> cardResultMap, CardResult card) {
        boolean isNeedHandle = card.isNeedHandle();
        CardParams cardData = card.getCardParams();
        if(!isNeedHandle || cardData == null){
            return;
        }
        String cardId = cardData.getCardId();
        List<CardEntityInfo> cardEntityInfos = cardData.getCardEntityInfos();
        CardResult finalCardResult = cardResultMap.get(cardId);
        if(finalCardResult == null) {
            return;
        }
        boolean finalNeedHandle = finalCardResult.isNeedHandle();
        CardParams finalCardData = finalCardResult.getCardParams();
        if(finalNeedHandle && cardEntityInfos != null){
            Set<String> formNums = cardEntityInfos.stream().map(CardEntityInfo::getFormNum).collect(Collectors.toSet());
            Set<String> menuIds = cardEntityInfos.stream().map(CardEntityInfo::getMenuId).collect(Collectors.toSet());
            List<CardEntityInfo> finalCardEntityInfos = finalCardData.getCardEntityInfos();
            // An earlier answer without entity infos kept none, so nothing is left to intersect.
            if (finalCardEntityInfos == null) {
                finalCardEntityInfos = new ArrayList<>();
            }
            List<CardEntityInfo> cardEntityInfoList = finalCardEntityInfos.stream().filter(cardEntityInfo -> formNums.contains(cardEntityInfo.getFormNum()) && menuIds.contains(cardEntityInfo.getMenuId())).collect(Collectors.toList());
            finalCardData.setCardEntityInfos(cardEntityInfoList);
        }else{
            finalCardData.setCardEntityInfos(cardEntityInfos);
        }
        // The early return means isNeedHandle is always true here, so the entry becomes marked for
        // handling.
        finalCardResult.setNeedHandle(isNeedHandle);
    }

    /**
     * Extracts the app, menu and form references of one card config, switching on the cardType
     * stored inside the config. It returns null when the map or a required detail map is missing,
     * and an empty list for unlisted types. On any exception, including a null cardType reaching
     * the switch, it logs the error and returns what was collected.
     */
    private List<CardEntityInfo> parseCardConfig(Map<String, String> configMap) {
        if(configMap == null) {
            return null;
        }
        List<CardEntityInfo> cardEntityInfos = new ArrayList<>();
        try {
            String cardType = configMap.get("cardType");
            switch (cardType) {
                case "bos_card_custom":
                    // A custom card references one form; its app id is looked up from the form
                    // number, and it has no menu.
                    String customFormNum = configMap.get("cardformnum");
                    String customAppId = BizAppServiceHelp.getAppIdByFormNum(customFormNum);
                    cardEntityInfos.add(new CardEntityInfo(customAppId, null, customFormNum));
                    return cardEntityInfos;
                case "bos_card_quicklaunch":
                    Map<String, Object> configInfo = CardUtils.getDetailConfigMap(configMap);
                    if (configInfo == null) {
                        return null;
                    }
                    for (Object valueObj : configInfo.values()) {
                        Map<String, String> itemMap = (Map<String, String>) valueObj;
                        String launchType = itemMap.get("launchType");
                        if ("launchType_menu".equalsIgnoreCase(launchType)) {
                            String appId = itemMap.get("cache_sel_appId");
                            String menuId = itemMap.get("cache_sel_menuId");
                            // Quick-launch entries carry app and menu ids but an empty form
                            // number.
                            cardEntityInfos.add(new CardEntityInfo(appId, menuId, ""));
                        }
                    }
                    return cardEntityInfos;
                case "bos_card_billstats":
                    CardEntityInfo cardEntityInfo = getBillStatsCardEntityInfo(configMap);
                    if(cardEntityInfo != null) {
                        cardEntityInfos.add(cardEntityInfo);
                    }
                    return cardEntityInfos;
                case "bos_card_billstats_list":
                    Map<String, Object> billConfigInfo = CardUtils.getDetailConfigMap(configMap);
                    if (billConfigInfo == null) {
                        return null;
                    }
                    for (Object valueObj : billConfigInfo.values()) {
                        Map<String, String> itemMap = (Map<String, String>) valueObj;
                        // Each list item uses the same keys as a single bill-stats config, so the
                        // same helper parses it. Items whose app cannot be resolved are skipped.
                        CardEntityInfo cardEntityInfo1 = getBillStatsCardEntityInfo(itemMap);
                        if(cardEntityInfo1 != null) {
                            cardEntityInfos.add(cardEntityInfo1);
                        }
                    }
                    return cardEntityInfos;
                default:break;
            }
        } catch (Exception e) {
            logger.info("parseCardConfig", e);
        }
        return cardEntityInfos;
    }

    /**
     * Reads the entityid, menuid and appnum keys and turns the app number into an app id through
     * the app metadata cache. Returns null when the app is unknown or the lookup throws, so
     * callers drop the item.
     */
    private CardEntityInfo getBillStatsCardEntityInfo(Map<String, String> configMap) {
        String billStatsFormNum = configMap.get("entityid");
        String billStatsMenuId = configMap.get("menuid");
        String billStatsAppNum = configMap.get("appnum");
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo(billStatsAppNum);
            if(appInfo == null) {
                return null;
            }
            String billStatsAppId = appInfo.getId();
            return new CardEntityInfo(billStatsAppId, billStatsMenuId, billStatsFormNum);
        } catch (Exception e) {
            logger.info("getBillStatsCardEntityInfo", e);
            return null;
        }

    }
}
