// Stand-in for the host platform's line series: its points and properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class LineSeries {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setData(ItemValue[] values) {
        props.put("data", Arrays.stream(values).map(v -> v.getName() + "=" + v.getValue()).collect(Collectors.toList()));
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }
}
