// Stand-in for the host platform's field metadata built in code: what is set on it, its field included.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.Style;
import kd.bos.standin.Meta;

public class FieldAp extends Meta {
    public void setKey(String key) {
        set("key", key);
    }

    public void setId(String id) {
        set("id", id);
    }

    public void setName(LocaleString name) {
        set("name", name);
    }

    public void setFontSize(int fontSize) {
        set("fontSize", fontSize);
    }

    public void setHeight(LocaleString height) {
        set("height", height);
    }

    public void setWidth(LocaleString width) {
        set("width", width);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        set("fireUpdEvt", fireUpdEvt);
    }

    public void setShowTitle(boolean showTitle) {
        set("showTitle", showTitle);
    }

    public void setFieldStyle(int fieldStyle) {
        set("fieldStyle", fieldStyle);
    }

    public void setComboShowStyle(int comboShowStyle) {
        set("comboShowStyle", comboShowStyle);
    }

    public void setStyle(Style style) {
        set("style", style);
    }

    public void setField(CheckBoxField field) {
        set("field", field);
    }

    public void setField(ComboField field) {
        set("field", field);
    }
}
