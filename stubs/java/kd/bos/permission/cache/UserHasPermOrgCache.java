// Stand-in for the host platform's cache of a user's login org. The stand-in has no pending switch of the
// login org (processChangeLoginOrg answers null); a login org is kept when the user may work in it.
package kd.bos.permission.cache;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserHasPermOrgCache {
    private UserHasPermOrgCache() {
    }

    public static Long processChangeLoginOrg(String userId, Long orgId) {
        return null;
    }

    public static Long resetHasPermLoginOrg(long userId, long orgId) {
        return PermissionServiceHelper.getUserHasPermOrgs(userId, true).getHasPermOrgs().contains(orgId) ? orgId : null;
    }
}
