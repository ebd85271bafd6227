// Stand-in for the host platform's flex panel metadata built in code: what is set on it and its items; the
// control made from it is the map of both (see kd.bos.standin.Meta).
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.Style;
import kd.bos.standin.Meta;

public class FlexPanelAp extends Meta {
    private final List<Meta> items = new ArrayList<>();

    public void setKey(String key) {
        set("key", key);
    }

    public void setId(String id) {
        set("id", id);
    }

    public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
        set("width", width);
    }

    public void setHeight(kd.bos.dataentity.entity.LocaleString height) {
        set("height", height);
    }

    public void setWrap(boolean wrap) {
        set("wrap", wrap);
    }

    public void setDirection(String direction) {
        set("direction", direction);
    }

    public void setGrow(int grow) {
        set("grow", grow);
    }

    public void setShrink(int shrink) {
        set("shrink", shrink);
    }

    public void setJustifyContent(String justifyContent) {
        set("justifyContent", justifyContent);
    }

    public void setAlignItems(String alignItems) {
        set("alignItems", alignItems);
    }

    public void setAlignContent(String alignContent) {
        set("alignContent", alignContent);
    }

    public void setOverflow(String overflow) {
        set("overflow", overflow);
    }

    public void setClickable(boolean clickable) {
        set("clickable", clickable);
    }

    public Style getStyle() {
        return (Style) get("style");
    }

    public void setStyle(Style style) {
        set("style", style);
    }

    /** The controls inside the panel, in order. */
    public List<Meta> getItems() {
        return items;
    }

    /** The runtime control of the panel: a container of its key (the view finds the controls in it by their keys). */
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.container.Container container = new kd.bos.form.container.Container();
        container.setKey((String) get("key"));
        return container;
    }

    /** The control: what was set, then "items", the items' controls. */
    public Map<String, Object> createControl() {
        return toMap();
    }

    @Override
    protected Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("items", plain(items));
        return map;
    }
}
