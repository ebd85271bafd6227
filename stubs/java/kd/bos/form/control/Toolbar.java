// Stand-in for the host platform's toolbar: its item listeners hear the runner's item steps.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.standin.StandinView;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        ((StandinView) getView()).addItemClickListener(getKey(), listener);
    }
}
