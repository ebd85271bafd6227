package kd.bos.smc.user.service;

/**
 * 图表缩放条
 * A slider over the whole x axis.
 */
public class DataZoom {

    private String type = "slider";
    private int start = 0;
    private int end = 100;

    public String getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
