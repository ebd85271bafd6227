// Stand-in for the host platform's label: the text set is printed.
package kd.bos.form.control;

import kd.bos.standin.Out;

public class Label extends Button {
    public void setText(String text) {
        Out.print(getView(), getKey() + " text: " + text);
    }
}
