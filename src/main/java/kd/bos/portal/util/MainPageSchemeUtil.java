package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

/**
 * 首页方案
 */
public class MainPageSchemeUtil {

    /**
     * 租户的系统属性：为 true 时，部署不执行首页方案的预置脚本
     */
    private static final String IGNORE_SQL = "portal.mainpagescheme.ignoresql";

    private MainPageSchemeUtil() {
    }

    /**
     * Whether main-page scheme scripts are left out of deployment for the current tenant, so schemes can't be
     * imported either.
     */
    public static boolean isIgnoreSql() {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(IGNORE_SQL, RequestContext.get().getTenantId()));
    }
}
