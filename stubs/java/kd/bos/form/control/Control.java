// Stand-in for the host platform's form control: a key on a view, with its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control: its listeners hear it. */
    public void fireClick() {
        fireClick(new EventObject(this));
    }

    protected void fireClick(EventObject event) {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(event);
        }
    }

    /** Another client event on the control (the runner's event step); a control with none refuses. */
    public void fireEvent(String name, String args) {
        throw new UnsupportedOperationException("control " + key + " has no event " + name);
    }
}
