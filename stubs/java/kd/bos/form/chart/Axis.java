// Stand-in for the host platform's chart axis: its properties (an x axis draws its categories, its "data").
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }

    public void setCategorys(List<String> categorys) {
        props.put("data", categorys);
    }

    public void setPosition(Position position) {
        props.put("position", position);
    }

    public void setMax(Number max) {
        props.put("max", max);
    }

    public void setInterval(Number interval) {
        props.put("interval", interval);
    }
}
