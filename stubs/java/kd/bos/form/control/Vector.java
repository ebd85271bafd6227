// Stand-in for the host platform's vector icon control (clickable like any control).
package kd.bos.form.control;

public class Vector extends Button {
    public void setFontClass(String fontClass) {
        kd.bos.standin.Out.print(getView(), getKey() + " font class: " + fontClass);
    }
}
