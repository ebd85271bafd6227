// Stand-in for the host platform's cache of apps' new features: a feature is the store's "bos_portal_appfeature"
// row of an app ({"app": "<app number>", "featureid", "url", "title", "updatetime"}); a user who closed it has
// the feature's update time in the cache region "portal_appfeature" (key "<user id>_<app number>").
package kd.bos.sysint.cache;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryCache;
import kd.bos.standin.Store;

public class PortalAppFeaturesCache {
    private static DynamicObject feature(String appNumber) {
        List<DynamicObject> rows = Store.sort(Store.find("bos_portal_appfeature", new QFilter("app", "=", appNumber)), "updatetime desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The app's newest feature: id, url and title (empty when it has none). */
    public Map<String, String> getAppFeatrue(String appNumber) {
        Map<String, String> map = new HashMap<>();
        DynamicObject f = feature(appNumber);
        if (f != null) {
            map.put("id", f.getString("featureid"));
            map.put("url", f.getString("url"));
            map.put("title", f.getString("title"));
        }
        return map;
    }

    public Date getAppFeatureLastUpdateTime(String appNumber) {
        DynamicObject f = feature(appNumber);
        return f == null ? null : f.getDate("updatetime");
    }

    /** Whether the user is still to see the app's newest feature: it exists and he has not closed it. */
    public boolean getUserAppFeatureFlag(long userId, String appNumber) {
        Date updated = getAppFeatureLastUpdateTime(appNumber);
        String closed = MemoryCache.region("portal_appfeature").get(userId + "_" + appNumber);
        return updated != null && !String.valueOf(updated.getTime()).equals(closed);
    }

    /** false: the user closed the feature of this update time; true: he sees it again. */
    public void updateUserAppFeatureFlag(long userId, String appNumber, Boolean flag, Date updateTime) {
        String key = userId + "_" + appNumber;
        if (Boolean.TRUE.equals(flag) || updateTime == null) {
            MemoryCache.region("portal_appfeature").remove(key);
        } else {
            MemoryCache.region("portal_appfeature").put(key, String.valueOf(updateTime.getTime()));
        }
    }
}
