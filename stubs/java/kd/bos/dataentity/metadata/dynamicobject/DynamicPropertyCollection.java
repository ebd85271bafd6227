// Stand-in for the host platform's properties of a row type: the names the row holds.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicPropertyCollection extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    public DynamicPropertyCollection(Collection<String> names) {
        super(names);
    }

    public boolean containsKey(String name) {
        return contains(name);
    }
}
