// Stand-in for the host platform's chart: what a refresh draws (the x axis and each series' points) is printed;
// a click on a point (the runner's event click=<x label>) reaches its click listeners.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.standin.Out;

public class Chart extends Control {
    private final List<LineSeries> series = new ArrayList<>();
    private final List<Axis> xAxes = new ArrayList<>();
    public void clearData() {
        series.clear();
        xAxes.clear();
    }

    public void addProperty(String key, Object value) {
        // layout properties (zoom bars): nothing to print
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries();
        series.add(s);
        return s;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis();
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        return new Axis();
    }

    public void setShowTooltip(boolean show) {
        // tooltips show on the client only
    }

    public void addTooltip(String key, Object value) {
        // tooltips show on the client only
    }

    public void addFuncPath(List<Object> path) {
        // tooltips show on the client only
    }

    public void refresh() {
        Out.print(getView(), getKey() + " x: " + (xAxes.isEmpty() ? "[]" : xAxes.get(0).getPropValue("data")) + " y: "
                + series.stream().map(s -> String.valueOf(s.getPropValue("data"))).collect(Collectors.joining(" ")));
    }

    @Override
    public void fireEvent(String name, String args) {
        if (!"click".equals(name)) {
            super.fireEvent(name, args);
        }
        fireClick(new ChartClickEvent(this, args));
    }
}
