// Stand-in for the host platform's attachment settings: the "attachment" settings (rtl: right-to-left).
package kd.bos.form.attachment.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.Store;

public class AttachmentKit {
    private AttachmentKit() {
    }

    public static Map<String, Object> getAttachmentSysParams() {
        return new HashMap<>(Store.settings("attachment"));
    }

    public static boolean isRTL() {
        return Boolean.parseBoolean(String.valueOf(Store.settings("attachment").get("rtl")));
    }

    public static Object getRTLImgConfig() {
        return Store.settings("attachment").get("rtlimg");
    }
}
