// Stand-in for the host platform's collection of entry or multi-value rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    /** The type of the collection's rows: entry rows are nested rows, of no entity of their own. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicObjectType() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(null);
    }
}
