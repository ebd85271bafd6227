// Stand-in for the host platform's vertical alignments of a chart's legend.
package kd.bos.form.chart;

public enum YAlign {
    top
}
