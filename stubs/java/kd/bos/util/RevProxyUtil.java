// Stand-in for the host platform's reverse proxy helper.
package kd.bos.util;

public class RevProxyUtil {
    private RevProxyUtil() {
    }

    /** The tenant a request is for: the current one. */
    public static String getTenantCode(javax.servlet.http.HttpServletRequest request) {
        return kd.bos.context.RequestContext.get().getTenantId();
    }

    /** The address without its trailing slashes. */
    public static String removeSlash(String url) {
        return url.replaceAll("/+$", "");
    }

    /** The address with one trailing slash. */
    public static String addSlash(String url) {
        return url == null ? "/" : url.endsWith("/") ? url : url + "/";
    }

    /** What joins more query parameters to an address: "&" when it has a query, else "?". */
    public static String getHttpParamCollectFlag(String url) {
        return url != null && url.contains("?") ? "&" : "?";
    }
}
