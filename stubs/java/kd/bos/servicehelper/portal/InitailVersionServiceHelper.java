// Stand-in for the host platform's initial version check: the tenant was first set up on the version the
// "properties" setting "tenant.initialversion" names (a number); a check for version n holds when that is n
// or later. No setting: the tenant predates every version asked about.
package kd.bos.servicehelper.portal;

import kd.bos.standin.Store;

public class InitailVersionServiceHelper {
    private InitailVersionServiceHelper() {
    }

    public static boolean isInitailVersion(int version) {
        Object initial = Store.settings("properties").get("tenant.initialversion");
        return initial != null && Integer.parseInt(initial.toString().trim()) >= version;
    }
}
