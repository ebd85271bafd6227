package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.portal.model.CardCountType;

/**
 * 门户缓存工具
 * Keeps the figures of bill-count cards in the shared cache (region portal_cardcount), one entry
 * per user and card settings, as JSON of the figure ("value"), when it was counted ("timeStamp") and when
 * the entry expires ("expireTime", epoch milliseconds). An expired entry reads as absent.
 */
public class CacheUtil {

    private static final String VALUE = "value";
    private static final String TIME_STAMP = "timeStamp";
    private static final String EXPIRE_TIME = "expireTime";

    private static final DistributeSessionlessCache CARD_COUNT_CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("portal_cardcount", new DistributeCacheHAPolicy(true, true));

    private CacheUtil() {
    }

    /**
     * The key of a card's figure: the account, the user and every setting the figure depends on, so that a
     * change to any of them reads another entry.
     */
    public static String getCardCountKey(String userId, String appNum, String menuId, String formNum,
            String filterSchemeId, String sumField, CardCountType cardCountType) {
        return String.join("_", "cardcount", RequestContext.get().getAccountId(), userId, appNum, menuId, formNum,
                filterSchemeId, sumField, cardCountType == null ? null : cardCountType.name());
    }

    /** Keeps a card's figure and its time for the given time. */
    public static void putCardCountCache(String key, String value, String timeStamp, long timeout, TimeUnit unit) {
        JSONObject entry = new JSONObject();
        entry.put(VALUE, value);
        entry.put(TIME_STAMP, timeStamp);
        entry.put(EXPIRE_TIME, System.currentTimeMillis() + unit.toMillis(timeout));
        CARD_COUNT_CACHE.put(key, entry.toJSONString());
    }

    /** A card's kept figure ("value") and time ("timeStamp"); empty when none is kept or it has expired. */
    public static Map<String, String> getCardCountCacheVal(String key) {
        Map<String, String> result = new HashMap<>(2);
        String cached = CARD_COUNT_CACHE.get(key);
        if (cached == null || cached.isEmpty()) {
            return result;
        }
        JSONObject entry = JSON.parseObject(cached);
        Long expireTime = entry.getLong(EXPIRE_TIME);
        if (expireTime != null && expireTime < System.currentTimeMillis()) {
            CARD_COUNT_CACHE.remove(key);
            return result;
        }
        result.put(VALUE, entry.getString(VALUE));
        result.put(TIME_STAMP, entry.getString(TIME_STAMP));
        return result;
    }
}
