// Stand-in for the host platform's style of a control built in code: its margin, padding and border.
package kd.bos.metadata.form;

import kd.bos.standin.Meta;

public class Style extends Meta {
    public void setMargin(Margin margin) {
        set("margin", margin);
    }

    public void setPadding(Padding padding) {
        set("padding", padding);
    }

    public void setBorder(Border border) {
        set("border", border);
    }
}
