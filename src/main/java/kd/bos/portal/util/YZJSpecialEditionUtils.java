package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

/**
 * 云之家专版工具类
 */
public class YZJSpecialEditionUtils {

    /**
     * 租户的系统属性：为 true 时租户使用云之家专版
     */
    private static final String YZJ_SPECIAL_EDITION = "yunzhijia.special.edition";

    private YZJSpecialEditionUtils() {
    }

    /**
     * Whether the tenant runs the Yunzhijia special edition, whose settings replace the portal's own.
     */
    public static boolean isOpenYunzhiJiaSetting() {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(YZJ_SPECIAL_EDITION, RequestContext.get().getTenantId()));
    }
}
