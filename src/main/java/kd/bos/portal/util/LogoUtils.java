/*
 * Reads the logo settings from public system parameters through the parameter cache. Each method
 * returns the stored value as a string, or null when the parameter is unset.
 */
package kd.bos.portal.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 门户与登录页的logo
 */
public class LogoUtils {

    private LogoUtils() {
    }

    /**
     * 租户登录配置的logo（公共参数 login_config_logo）
     */
    public static String getLoginConfigLogo() {
        Object logo = SystemParamServiceHelper.loadPublicParameterFromCache("login_config_logo");
        return logo == null ? null : logo.toString();
    }

    /**
     * 新门户默认logo（公共参数 portal_default_logo）
     */
    public static String getDefaultLogo() {
        Object logo = SystemParamServiceHelper.loadPublicParameterFromCache("portal_default_logo");
        return logo == null ? null : logo.toString();
    }
}
