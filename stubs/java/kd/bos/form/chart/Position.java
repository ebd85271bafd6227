// Stand-in for the host platform's chart positions (of margins and axes).
package kd.bos.form.chart;

public enum Position {
    right, top, bottom
}
