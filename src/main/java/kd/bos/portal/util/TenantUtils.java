/*
 * Reads tenant flags from the current tenant's system properties. A flag is true only when its
 * property parses as true, so an unset property reads false.
 */
package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

/**
 * 租户类型
 */
public class TenantUtils {

    private TenantUtils() {
    }

    /**
     * 主租户（租户属性 tenant.master）
     */
    public static boolean isMasterTenant() {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("tenant.master", RequestContext.get().getTenantId()));
    }

    /**
     * 租户管理系统（租户属性 tenant.system）
     */
    public static boolean isTenantSystem() {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("tenant.system", RequestContext.get().getTenantId()));
    }
}
