// Stand-in for the host platform's margin of a control's style.
package kd.bos.metadata.form;

import kd.bos.standin.Meta;

public class Margin extends Meta {
    public void setTop(String top) {
        set("top", top);
    }

    public void setRight(String right) {
        set("right", right);
    }

    public void setBottom(String bottom) {
        set("bottom", bottom);
    }

    public void setLeft(String left) {
        set("left", left);
    }
}
