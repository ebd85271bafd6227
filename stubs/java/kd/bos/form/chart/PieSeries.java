// Stand-in for the host platform's pie series: its slices (name=value each) and properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class PieSeries {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setData(ItemValue[] values) {
        props.put("data", Arrays.stream(values).map(v -> v.getName() + "=" + v.getValue()).collect(Collectors.toList()));
    }

    /** A ring when the inner radius is above 0. */
    public void setRadius(String inner, String outer) {
        props.put("radius", Arrays.asList(inner, outer));
    }

    public void setCenter(String x, String y) {
        props.put("center", Arrays.asList(x, y));
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }
}
