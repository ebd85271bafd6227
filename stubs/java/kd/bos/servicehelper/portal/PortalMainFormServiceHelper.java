// Stand-in for the host platform's portal forms: the main page forms of the stand-in.
package kd.bos.servicehelper.portal;

public class PortalMainFormServiceHelper {
    private PortalMainFormServiceHelper() {
    }

    public static String getNewPortalForm() {
        return "bos_portal_main_new";
    }

    public static String getOldPortalForm() {
        return "bos_portal_main";
    }
}
