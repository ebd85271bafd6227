// Stand-in for the host platform's form control: a key on a view, with its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    /** Whether a plug-in hid the control. */
    public boolean isInvisible() {
        return getView() instanceof kd.bos.standin.StandinView && ((kd.bos.standin.StandinView) getView()).isHidden(getKey());
    }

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

    /** The user clicks the control: its listeners hear it (a click with no parameters). */
    public void fireClick() {
        fireClick(new kd.bos.form.control.events.ClickEvent(this, new java.util.HashMap<>()));
    }

    protected void fireClick(EventObject event) {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(event);
        }
    }

    /**
     * Another client event on the control (the runner's event step; custom events go to the view, see Host):
     * "click" with a JSON object of parameters; a control with no such event refuses.
     */
    @SuppressWarnings("unchecked")
    public void fireEvent(String name, String args) {
        if ("click".equals(name)) {
            fireClick(new kd.bos.form.control.events.ClickEvent(this, com.alibaba.fastjson.JSON.parseObject(args, java.util.Map.class)));
        } else {
            throw new UnsupportedOperationException("control " + key + " has no event " + name);
        }
    }
}
