// Stand-in for the host platform's image metadata built in code: what is set on it.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Meta;

public class ImageAp extends Meta {
    public void setKey(String key) {
        set("key", key);
    }

    public void setId(String id) {
        set("id", id);
    }

    public void setName(LocaleString name) {
        set("name", name);
    }

    public void setStyle(kd.bos.metadata.form.Style style) {
        set("style", style);
    }

    public void setImageKey(String imageKey) {
        set("imageKey", imageKey);
    }

    public void setHeight(LocaleString height) {
        set("height", height);
    }

    public void setWidth(LocaleString width) {
        set("width", width);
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
}
