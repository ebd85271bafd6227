// Stand-in for the host platform's app permission helper: an extension app is a "bos_devportal_bizapp" row whose
// "extendfrom" names the original app's id.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class AppHelper {
    private AppHelper() {
    }

    /** Per original app id, the ids of the apps that extend it. */
    public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIds) {
        Map<String, Set<String>> map = new HashMap<>();
        Store.find("bos_devportal_bizapp", new QFilter("extendfrom", "in", appIds))
                .forEach(app -> map.computeIfAbsent(app.getString("extendfrom"), k -> new HashSet<>()).add(app.getString("id")));
        return map;
    }
}
