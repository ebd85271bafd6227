// Stand-in for the host platform's app metadata: an app is its "bos_devportal_bizapp" row (by number), its
// cloud the number of the row's "bizcloud".
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        List<DynamicObject> apps = Store.find("bos_devportal_bizapp", new QFilter("number", "=", appNumber));
        if (apps.isEmpty()) {
            throw new IllegalArgumentException("no app " + appNumber);
        }
        return new AppInfo(apps.get(0).getString("bizcloud.number"));
    }
}
