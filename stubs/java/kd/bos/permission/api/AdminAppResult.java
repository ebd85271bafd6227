// Stand-in for the host platform's answer to which apps an administrator manages.
package kd.bos.permission.api;

import java.util.Set;

public class AdminAppResult {
    private final boolean needAdminAppRange;
    private final Set<String> appIds;

    public AdminAppResult(boolean needAdminAppRange, Set<String> appIds) {
        this.needAdminAppRange = needAdminAppRange;
        this.appIds = appIds;
    }

    /** False when the user manages every app. */
    public boolean needAdminAppRange() {
        return needAdminAppRange;
    }

    public Set<String> getAppIds() {
        return appIds;
    }
}
