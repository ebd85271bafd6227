// Stand-in for the host platform's bar series: its bars' values and properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarSeries {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setData(Number[] values) {
        props.put("data", Arrays.asList(values));
    }

    public void setBarWidth(String width) {
        props.put("barWidth", width);
    }

    public void setAnimationDuration(int duration) {
        props.put("animationDuration", duration);
    }

    /** The bars' label (null: none). */
    public void setLabel(Map<String, Object> label) {
        props.put("label", label);
    }

    /** A property path whose value is a script the client runs, not plain data. */
    public void addFuncPath(List<Object> path) {
        // scripts run on the client only
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }
}
