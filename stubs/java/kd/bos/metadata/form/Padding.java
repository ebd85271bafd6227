// Stand-in for the host platform's padding of a control's style.
package kd.bos.metadata.form;

import kd.bos.standin.Meta;

public class Padding extends Meta {
    public void setTop(String top) {
        set("top", top);
    }
}
