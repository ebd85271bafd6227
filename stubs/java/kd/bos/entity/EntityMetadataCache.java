// Stand-in for the host platform's entity metadata: schemaless, an entity's type is its name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
