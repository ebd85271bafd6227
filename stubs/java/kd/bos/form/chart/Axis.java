// Stand-in for the host platform's chart axis: its properties.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }
}
