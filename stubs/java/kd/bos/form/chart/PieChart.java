// Stand-in for the host platform's pie chart: it draws the shown title and each series' slices (no axes).
package kd.bos.form.chart;

public class PieChart extends Chart {
    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries();
        s.setPropValue("name", name);
        series.add(s::getPropValue);
        return s;
    }

    @Override
    String drawing() {
        return getKey() + title() + " slices: " + points();
    }
}
