// Stand-in for the host platform's icon metadata built in code: what is set on it.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;
import kd.bos.standin.Meta;

public class IconAp extends Meta {
    public void setKey(String key) {
        set("key", key);
    }

    public void setName(LocaleString name) {
        set("name", name);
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

    public void setZIndex(int zIndex) {
        set("zIndex", zIndex);
    }

    public void setStyle(Style style) {
        set("style", style);
    }
}
