// Stand-in for the host platform's field editor: the mandatory flag set is printed.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.standin.Out;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        Out.print(getView(), getKey() + " must input: " + mustInput);
    }
}
