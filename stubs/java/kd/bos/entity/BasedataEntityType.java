// Stand-in for the host platform's base data entity type (the stand-in gives every row this type; a row's
// type knows the properties the row holds).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;

public class BasedataEntityType extends DynamicObjectType {
    private final Collection<String> properties;

    public BasedataEntityType(String name) {
        this(name, new ArrayList<>());
    }

    public BasedataEntityType(String name, Collection<String> properties) {
        super(name);
        this.properties = properties;
    }

    public DynamicPropertyCollection getProperties() {
        return new DynamicPropertyCollection(properties);
    }
}
