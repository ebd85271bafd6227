// Stand-in for the host platform's chart: what a refresh or a bind draws (the shown title, the x axis and each
// series' points, led by its name) is printed; a click on a point (the runner's event click=<x label>) reaches its
// click listeners.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.standin.Out;

public class Chart extends Control {
    /** Each series' properties by name (its name and data are drawn). */
    final List<Function<String, Object>> series = new ArrayList<>();
    private final List<Axis> xAxes = new ArrayList<>();
    private LocaleString name;
    private boolean showTitle;
    /** What the client shows of the chart since its last refresh or bind. */
    private String shown = "";

    public void clearData() {
        series.clear();
        xAxes.clear();
    }

    public void addProperty(String key, Object value) {
        // layout properties (zoom bars): nothing to print
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries();
        s.setPropValue("name", name);
        series.add(s::getPropValue);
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
        shown = drawing();
        Out.print(getView(), shown);
    }

    /**
     * The chart binds its data (the view binds each chart, a plug-in may bind one itself): the client gets it
     * when what it draws changed since it was last shown; a chart with no series draws nothing.
     */
    public void bindData(BindingContext context) {
        if (!series.isEmpty() && !drawing().equals(shown)) {
            refresh();
        }
    }

    public void setMargin(Position position, String margin) {
        // layout: nothing to print
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setTitlePropValue(String key, Object value) {
        // the title's layout and style: nothing to print
    }

    public void setShowLegend(boolean showLegend) {
        // the legend shows the series' names, which are printed with their points
    }

    public void setLegendPropValue(String key, Object value) {
        // the legend's layout: nothing to print
    }

    public void setLegendAlign(XAlign xAlign, YAlign yAlign) {
        // the legend's layout: nothing to print
    }

    /** What the chart draws: its key, the shown title, the x axis' labels and each series' points. */
    String drawing() {
        return getKey() + title() + " x: " + (xAxes.isEmpty() ? "[]" : xAxes.get(0).getPropValue("data")) + " y: " + points();
    }

    String title() {
        return showTitle && name != null ? " title: " + name.getLocaleValue() : "";
    }

    /** Each series' points, led by its name when it has one. */
    String points() {
        return series.stream().map(s -> (s.apply("name") == null || "".equals(s.apply("name")) ? "" : s.apply("name") + "=") + s.apply("data"))
                .collect(Collectors.joining(" "));
    }

    @Override
    public void fireEvent(String name, String args) {
        if (!"click".equals(name)) {
            super.fireEvent(name, args);
        }
        fireClick(new ChartClickEvent(this, args));
    }
}
