// Stand-in for the host platform's vector (icon) metadata built in code: what is set on it.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;
import kd.bos.standin.Meta;

public class VectorAp extends Meta {
    public void setKey(String key) {
        set("key", key);
    }

    public void setId(String id) {
        set("id", id);
    }

    public void setWidth(LocaleString width) {
        set("width", width);
    }

    public void setHeight(LocaleString height) {
        set("height", height);
    }

    public void setfontClass(String fontClass) {
        set("fontClass", fontClass);
    }

    public void setForeColor(String foreColor) {
        set("foreColor", foreColor);
    }

    public void setStyle(Style style) {
        set("style", style);
    }
}
