// Stand-in for the host platform's operation options.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    /**
     * Variables set here are kept but cannot be read back in this stub, unlike the platform's
     * option, which offers getVariableValue.
     */
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
