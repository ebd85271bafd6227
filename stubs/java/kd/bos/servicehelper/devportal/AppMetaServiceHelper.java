// Stand-in for the host platform's app metadata service: an app's metadata is its "bos_devportal_bizapp" row,
// its function groups the row's "functionpackets" entry ({"id", "number", "name"}).
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.standin.Store;

public class AppMetaServiceHelper {
    private AppMetaServiceHelper() {
    }

    /** The metadata of the app of this id; null for an unknown app. */
    public static AppMetadata loadAppMetadataById(String appId, boolean loadAll) {
        DynamicObject app = Store.byId("bos_devportal_bizapp", appId);
        if (app == null) {
            return null;
        }
        List<AppFunctionPacketElement> packets = new ArrayList<>();
        if (app.getDynamicObjectCollection("functionpackets") != null) {
            app.getDynamicObjectCollection("functionpackets").forEach(p -> packets.add(new AppFunctionPacketElement(p.getString("id"),
                    p.getString("number"), p.getLocaleString("name") == null ? null : new LocaleString(p.getLocaleString("name").getLocaleValue()))));
        }
        return new AppMetadata(packets);
    }
}
