// Stand-in for the host platform's field editor: the mandatory flag (a blank must-input field stops a save) and
// the caption set are printed.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.standin.Out;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        Out.print(getView(), getKey() + " must input: " + mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    private String fieldKey;

    /** The model field the editor shows. */
    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        Out.print(getView(), getKey() + " caption: " + caption + (fieldKey == null || fieldKey.equals(getKey()) ? "" : " (field " + fieldKey + ")"));
    }
}
