// Stand-in for the host platform's HTML control: the content set is printed.
package kd.bos.form.control;

import kd.bos.standin.Out;

public class Html extends Control {
    public void setConent(String content) {
        Out.print(getView(), getKey() + " content: " + content);
    }
}
