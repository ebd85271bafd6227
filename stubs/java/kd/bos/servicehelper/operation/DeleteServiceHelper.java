// Stand-in for the host platform's delete service: deletes the store's matching rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : Store.find(entityName, filters)) {
            Store.delete(entityName, row.getPkValue());
            n++;
        }
        return n;
    }
}
