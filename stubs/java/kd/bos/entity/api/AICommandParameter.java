// Stand-in for the host platform's AI command: its parameters and the custom parameters it carries.
package kd.bos.entity.api;

import java.util.HashMap;
import java.util.Map;

public class AICommandParameter {
    private final Map<String, Object> parameters = new HashMap<>();
    private Map<String, Object> para;

    public Object getParameter(String key) {
        return parameters.get(key);
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public Map<String, Object> getPara() {
        return para;
    }

    public void setPara(Map<String, Object> para) {
        this.para = para;
    }
}
