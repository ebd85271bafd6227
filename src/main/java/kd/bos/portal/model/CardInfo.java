/*
 * Width, height and config of a card added at runtime. With no setters and no constructor taking
 * values, w and h read 0 and config reads null until the fields are filled some other way.
 */
package kd.bos.portal.model;

import java.util.Map;

/**
 * 动态添加的卡片：宽、高与配置
 */
public class CardInfo {

    private int w;
    private int h;
    private Map<String, Object> config;

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public Map<String, Object> getConfig() {
        return config;
    }
}
