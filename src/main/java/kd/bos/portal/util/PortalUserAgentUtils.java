package kd.bos.portal.util;

import kd.bos.context.RequestContext;

/**
 * 访问终端工具类
 */
public class PortalUserAgentUtils {

    private static final String MOBILE = "mobile";

    private PortalUserAgentUtils() {
    }

    /**
     * Whether the current request comes from a mobile client.
     */
    public static boolean isMobile() {
        return MOBILE.equals(RequestContext.get().getClient());
    }
}
