// Stand-in for the host platform's event of an operation on one tab (reopening a closed tab).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabOperationEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String tabKey;

    public TabOperationEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
