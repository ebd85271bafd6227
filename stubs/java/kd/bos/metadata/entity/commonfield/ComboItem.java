// Stand-in for the host platform's item of a drop-down field's metadata: its order, caption, value and image.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Meta;

public class ComboItem extends Meta {
    public ComboItem(int seq, LocaleString caption, String value) {
        set("seq", seq);
        set("caption", caption);
        set("value", value);
    }

    public void setImageKey(String imageKey) {
        set("imageKey", imageKey);
    }
}
