// Stand-in for the host platform's label metadata built in code: what is set on it.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;
import kd.bos.standin.Meta;

public class LabelAp extends Meta {
    public void setKey(String key) {
        set("key", key);
    }

    public void setId(String id) {
        set("id", id);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        set("autoTextWrap", autoTextWrap);
    }

    public void setName(LocaleString name) {
        set("name", name);
    }

    public void setFontSize(int fontSize) {
        set("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        set("foreColor", foreColor);
    }

    public void setTextAlign(String textAlign) {
        set("textAlign", textAlign);
    }

    public void setFontWeight(String fontWeight) {
        set("fontWeight", fontWeight);
    }

    public void setGrow(int grow) {
        set("grow", grow);
    }

    public void setClickable(boolean clickable) {
        set("clickable", clickable);
    }

    public void setIndex(int index) {
        set("index", index);
    }

    public Style getStyle() {
        return (Style) get("style");
    }

    public void setStyle(Style style) {
        set("style", style);
    }
}
