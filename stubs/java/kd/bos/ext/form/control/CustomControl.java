// Stand-in for the host platform's custom (client-rendered) control: the data plug-ins set is printed; its
// client events arrive through the runner's event step "custom:<event>=<args>".
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.standin.Out;

public class CustomControl extends Control {
    public void setData(Object data) {
        Out.print(getView(), getKey() + " data: " + Out.json(data));
    }
}
