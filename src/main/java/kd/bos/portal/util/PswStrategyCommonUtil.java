package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 密码策略工具
 * Checks a password against a user's password strategy (bos_pswstrategy: minlength, isletter,
 * hascaseletter, and pswparam's max_same_chars and max_seq_chars, as PswStrategyEditPlugin edits them), and
 * keeps the daily password change counter.
 */
public class PswStrategyCommonUtil {

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String PSW_STRATEGY = "bos_pswstrategy";
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("psw", new DistributeCacheHAPolicy(true, true));

    private PswStrategyCommonUtil() {
    }

    /**
     * Checks a password against the user's strategy (his own, else the default one; none: any password
     * passes). Returns success and, when it fails, msg with the rule it breaks.
     */
    public static Map<String, Object> verifyPwdByStrategy(long userId, String pwd) {
        Map<String, Object> result = new HashMap<>(2);
        DynamicObject strategy = getUserStrategy(userId);
        String msg = strategy == null ? null : breach(strategy, pwd);
        result.put("success", msg == null);
        result.put("msg", msg == null ? "" : msg);
        return result;
    }

    /**
     * 清除用户当天的密码修改次数
     */
    public static void clearChangePswTimesCache(String userId) {
        CACHE.remove("changepswtimes_" + RequestContext.get().getAccountId() + "_" + userId);
    }

    private static DynamicObject getUserStrategy(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject strategy = user == null ? null : user.getDynamicObject("pswstrategy");
        if (strategy != null) {
            return BusinessDataServiceHelper.loadSingle(strategy.getPkValue(), PSW_STRATEGY);
        }
        DynamicObject[] defaults = BusinessDataServiceHelper.load(PSW_STRATEGY, "id,minlength,isletter,hascaseletter,pswparam",
                new QFilter[] { new QFilter("isdefault", "=", true) });
        return defaults.length > 0 ? defaults[0] : null;
    }

    /** The first rule of the strategy the password breaks, as its message; null when it keeps them all. */
    private static String breach(DynamicObject strategy, String pwd) {
        int minLength = strategy.getInt("minlength");
        if (pwd.length() < minLength) {
            return String.format(ResManager.loadKDString("密码长度不能少于%s位。", "PswStrategyCommonUtil_0", BOS_PORTAL_PLUGIN), minLength);
        }
        if (strategy.getBoolean("isletter") && !pwd.matches(".*[A-Za-z].*")) {
            return ResManager.loadKDString("密码必须包含字母。", "PswStrategyCommonUtil_1", BOS_PORTAL_PLUGIN);
        }
        if (strategy.getBoolean("hascaseletter") && !(pwd.matches(".*[A-Z].*") && pwd.matches(".*[a-z].*"))) {
            return ResManager.loadKDString("密码必须同时包含大写和小写字母。", "PswStrategyCommonUtil_2", BOS_PORTAL_PLUGIN);
        }
        String pswparam = strategy.getString("pswparam");
        if (StringUtils.isNotBlank(pswparam)) {
            Map<?, ?> params = SerializationUtils.fromJsonString(pswparam, Map.class);
            int maxSame = toInt(params.get("max_same_chars"));
            if (maxSame > 0 && longestRun(pwd, 0) > maxSame) {
                return String.format(ResManager.loadKDString("密码中连续相同的字符不能超过%s个。", "PswStrategyCommonUtil_3", BOS_PORTAL_PLUGIN), maxSame);
            }
            int maxSeq = toInt(params.get("max_seq_chars"));
            if (maxSeq > 0 && Math.max(longestRun(pwd, 1), longestRun(pwd, -1)) > maxSeq) {
                return String.format(ResManager.loadKDString("密码中连续的字符（如abc、321）不能超过%s个。", "PswStrategyCommonUtil_4", BOS_PORTAL_PLUGIN), maxSeq);
            }
        }
        return null;
    }

    private static int toInt(Object value) {
        return value == null || StringUtils.isBlank(value.toString()) ? 0 : Integer.parseInt(value.toString().trim());
    }

    /** The longest run of characters that each differ from the one before by step (0: the same character). */
    private static int longestRun(String pwd, int step) {
        int longest = pwd.isEmpty() ? 0 : 1;
        int run = 1;
        for (int i = 1; i < pwd.length(); i++) {
            run = pwd.charAt(i) - pwd.charAt(i - 1) == step ? run + 1 : 1;
            longest = Math.max(longest, run);
        }
        return longest;
    }
}
