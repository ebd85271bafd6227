// Stand-in for the host platform's save service: writes into the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = Store.save(dataEntities[i]);
        }
        return ids;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return save(java.util.Arrays.stream(dataEntities).map(DynamicObject.class::cast).toArray(DynamicObject[]::new));
    }

    /**
     * The option is ignored here, unlike the host platform's save, which runs with it.
     */
    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] { dataEntity });
    }
}
