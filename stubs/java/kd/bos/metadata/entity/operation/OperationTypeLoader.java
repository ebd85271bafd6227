// Stand-in for the host platform's operation type loader: the types are the stand-in store's rows of
// "bos_operationtype" (id, seq, name, desc; name and desc as text or {"zh_CN": ...}).
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.standin.Store;

public class OperationTypeLoader {
    private OperationTypeLoader() {
    }

    public static OperationTypes loadAll() {
        OperationTypes types = new OperationTypes();
        for (DynamicObject row : Store.find("bos_operationtype")) {
            types.getOpTypes().add(new OperationType(row.getString("id"), row.getLong("seq"),
                    (LocaleString) row.getLocaleString("name"), (LocaleString) row.getLocaleString("desc")));
        }
        return types;
    }
}
