// Stand-in for the host platform's attachment service: a temp file (see TempFileCache) saved to the file service
// gets the path <tenant>/<app>/<form>/<uid>/<name>; the stand-in does not encrypt download URLs.
package kd.bos.servicehelper;

import kd.bos.context.RequestContext;
import kd.bos.standin.Out;
import kd.bos.standin.Store;

public class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    public static String saveTempToFileService(String tempUrl, String appId, String formId, String uid, String fileName) {
        String path = RequestContext.get().getTenantId() + "/" + appId + "/" + formId + "/" + uid + "/" + fileName;
        Store.settings("fileservice").put(path, Store.settings("tempfile").get(tempUrl));
        Out.print("file service saved " + path);
        return path;
    }

    public static String getEncreptURL(String url) {
        return url;
    }
}
