// Stand-in for the host platform's rich text editor: holds its text (the user types it with the runner's
// event setText=<html>); the text a plug-in sets is printed.
package kd.bos.form.control;

import kd.bos.standin.Out;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Out.print(getView(), getKey() + " text: " + text);
    }

    @Override
    public void fireEvent(String name, String args) {
        if (!"setText".equals(name)) {
            super.fireEvent(name, args);
        }
        this.text = args;
    }
}
