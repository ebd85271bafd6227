// Stand-in for the host platform's drop-down field metadata built in code: what is set on it, its items included.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

import kd.bos.standin.Meta;

public class ComboField extends Meta {
    public void setKey(String key) {
        set("key", key);
    }

    public void setId(String id) {
        set("id", id);
    }

    public void setEnableNull(boolean enableNull) {
        set("enableNull", enableNull);
    }

    public void setMustInput(boolean mustInput) {
        set("mustInput", mustInput);
    }

    public void setItems(List<ComboItem> items) {
        set("items", items);
    }

    public void setDefValue(String defValue) {
        set("defValue", defValue);
    }
}
