// Stand-in for the host platform's bill type service: bill types are the store's "bos_billtype" rows.
package kd.bos.servicehelper.billtype;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class BillTypeServiceHelper {
    private BillTypeServiceHelper() {
    }

    /** The bill type of this id, keyed by it (empty when there is none). */
    public static Map<Object, DynamicObject> getBillTypeObject(Object billFormId, Long billTypeId) {
        Map<Object, DynamicObject> map = new HashMap<>();
        DynamicObject row = Store.byId("bos_billtype", billTypeId);
        if (row != null) {
            map.put(billTypeId, row);
        }
        return map;
    }
}
