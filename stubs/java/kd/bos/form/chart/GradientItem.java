// Stand-in for the host platform's gradient stop: a colour at an offset from 0 to 1.
package kd.bos.form.chart;

public class GradientItem {
    private Number offset;
    private String color;

    public void setOffset(Number offset) {
        this.offset = offset;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
