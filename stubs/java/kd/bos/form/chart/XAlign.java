// Stand-in for the host platform's horizontal alignments of a chart's legend.
package kd.bos.form.chart;

public enum XAlign {
    right
}
