// Stand-in for the host platform's point-line chart.
package kd.bos.form.chart;

public class PointLineChart extends Chart {
}
