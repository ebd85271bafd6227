// Stand-in for the host platform's border of a control's style (a side: "<width>_<line>_<colour>").
package kd.bos.metadata.form;

import kd.bos.standin.Meta;

public class Border extends Meta {
    public void setLeft(String left) {
        set("left", left);
    }

    public void setTop(String top) {
        set("top", top);
    }

    public void setBottom(String bottom) {
        set("bottom", bottom);
    }
}
