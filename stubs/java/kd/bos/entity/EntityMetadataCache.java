// Stand-in for the host platform's entity metadata: schemaless, an entity's type is its name; a bill's
// ("bos_formmeta" row with modeltype "BillFormModel") is a bill type.
package kd.bos.entity;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        boolean bill = !Store.find("bos_formmeta", new QFilter("number", "=", entityName), new QFilter("modeltype", "=", "BillFormModel")).isEmpty();
        return bill ? new BillEntityType(entityName) : new MainEntityType(entityName);
    }
}
