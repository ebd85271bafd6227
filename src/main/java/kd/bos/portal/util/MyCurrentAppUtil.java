/*
 * Records the menu last opened in an application, keyed by account, user and application, in a
 * shared distributed cache.
 */
package kd.bos.portal.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 当前用户在各应用中最后使用的菜单
 */
public class MyCurrentAppUtil {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("portal_mycurrentapp", new DistributeCacheHAPolicy(true, true));

    private MyCurrentAppUtil() {
    }

    private static String key(String appId) {
        return RequestContext.get().getAccountId() + "_" + RequestContext.get().getCurrUserId() + "_" + appId;
    }

    /**
     * 记录应用最后打开的菜单；只打开应用时菜单为空
     */
    public static void putMyCurrentUseAppMenu(String appId, String menuId) {
        // A null menu id is stored as an empty string, so opening an app without a menu still
        // replaces the earlier entry.
        CACHE.put(key(appId), menuId == null ? "" : menuId);
    }
}
