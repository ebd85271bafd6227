// Stand-in for the host platform's iframe control: the address set is printed.
package kd.bos.form.control;

import kd.bos.standin.Out;

public class IFrame extends Control {
    public void setSrc(String src) {
        Out.print(getView(), getKey() + " src: " + src);
    }
}
