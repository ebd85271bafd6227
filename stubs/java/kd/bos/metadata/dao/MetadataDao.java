// Stand-in for the host platform's metadata store: a form's metadata is its "bos_formmeta" row (number;
// "mobform": the key of its mobile form, which makes it a bill with mobile metadata).
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        List<DynamicObject> rows = Store.find("bos_formmeta", new QFilter("number", "=", number));
        return rows.isEmpty() ? null : rows.get(0).getString("id");
    }

    public static Object readMeta(String id, MetaCategory category) {
        DynamicObject row = id == null ? null : Store.byId("bos_formmeta", id);
        if (row == null) {
            return null;
        }
        String mobForm = row.getString("mobform");
        if (mobForm == null) {
            return new FormMetadata(new FormAp());
        }
        FormMetadata mobile = new FormMetadata(new FormAp());
        mobile.getItems().add(new ControlAp(mobForm));
        return new FormMetadata(new BillFormAp(mobile));
    }
}
