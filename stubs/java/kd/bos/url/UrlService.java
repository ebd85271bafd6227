// Stand-in for the host platform's URL service: the address comes from the "properties" settings
// (domain.contextUrl), this machine when none is given.
package kd.bos.url;

import kd.bos.standin.Store;

public class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        Object url = Store.settings("properties").get("domain.contextUrl");
        return url == null ? "http://localhost:8080/ierp" : url.toString();
    }

    /** An image path under the platform's address (a full address stays as it is). */
    /** The download address of a stored attachment. */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=/" + path;
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}
