// Stand-in for the host platform's line series: its points and properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LineSeries {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setData(ItemValue[] values) {
        props.put("data", Arrays.stream(values).map(v -> v.getName() + "=" + v.getValue()).collect(Collectors.toList()));
    }

    public void setData(Number[] values) {
        props.put("data", Arrays.asList(values));
    }

    /** The area under the line, filled with a gradient from (x, y) to (x2, y2) through the items' colours. */
    public void setAreaColor(int x, int y, int x2, int y2, List<GradientItem> items) {
        props.put("areaColor", Arrays.asList(x, y, x2, y2, items));
    }

    public void setItemColor(String color) {
        props.put("itemColor", color);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }
}
