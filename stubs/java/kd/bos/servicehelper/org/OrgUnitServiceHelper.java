// Stand-in for the host platform's organisation service: the org management mode (1 single org, 2 or 3 the
// multi-org modes) is the "org" settings' "managemode" (seeded by "$org"); none set reads as 0.
package kd.bos.servicehelper.org;

import kd.bos.standin.Store;

public class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static int getOrgmanageMode() {
        Object mode = Store.settings("org").get("managemode");
        return mode == null ? 0 : Integer.parseInt(mode.toString().trim());
    }
}
