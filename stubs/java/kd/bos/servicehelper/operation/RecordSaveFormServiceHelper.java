// Stand-in for the host platform's record of form saves: a recorded form's last save is the time the store
// last saved or deleted one of its rows; tenant properties are the "properties" settings.
package kd.bos.servicehelper.operation;

import kd.bos.standin.MemoryCache;
import kd.bos.standin.Store;

public class RecordSaveFormServiceHelper {
    private RecordSaveFormServiceHelper() {
    }

    /** From now on the form's saves are recorded. */
    public static void recordForm(String entityId) {
        MemoryCache.region("portal_recordform").put(entityId, "true");
    }

    /** The time (epoch milliseconds) a recorded form's rows were last saved; null when not recorded or never saved. */
    public static String getFormUpdateTimeCache(String entityId) {
        Long saved = Store.lastSaved(entityId);
        return MemoryCache.region("portal_recordform").get(entityId) == null || saved == null ? null : String.valueOf(saved);
    }

    public static String getProptyByTenant(String key) {
        Object value = Store.settings("properties").get(key);
        return value == null ? null : value.toString();
    }
}
