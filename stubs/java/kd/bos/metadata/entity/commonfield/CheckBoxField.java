// Stand-in for the host platform's check box field metadata built in code: what is set on it.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Meta;

public class CheckBoxField extends Meta {
    public void setKey(String key) {
        set("key", key);
    }

    public void setId(String id) {
        set("id", id);
    }

    public void setName(LocaleString name) {
        set("name", name);
    }

    public void setDefValue(boolean defValue) {
        set("defValue", defValue);
    }

    public void setShowStyle(int showStyle) {
        set("showStyle", showStyle);
    }
}
