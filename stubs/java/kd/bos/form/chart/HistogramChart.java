// Stand-in for the host platform's histogram (bar chart): its series are bars.
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries();
        s.setPropValue("name", name);
        series.add(s::getPropValue);
        return s;
    }
}
