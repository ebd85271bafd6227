// Stand-in for the host platform's type of a data row: schemaless, so every name is a property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public IDataEntityProperty findProperty(String propertyName) {
        return new DynamicProperty(propertyName);
    }
}
