// Stand-in for the host platform's resource manager: the text given is the text shown (zh_CN).
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The text as a multilingual text (in the current language). */
    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId, String project) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }
}
