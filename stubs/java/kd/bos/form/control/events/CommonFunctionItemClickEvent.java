// Stand-in for the host platform's click on a common-function item.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class CommonFunctionItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> params;

    public CommonFunctionItemClickEvent(Object source, Map<String, Object> params) {
        super(source);
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
