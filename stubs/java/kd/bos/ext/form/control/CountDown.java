// Stand-in for the host platform's countdown control: its end (the runner's event end) reaches its listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();

    /** The seconds it counts down (printed). */
    public void setDuration(int duration) {
        kd.bos.standin.Out.print(getView(), getKey() + " counts down " + duration + " s");
    }

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    @Override
    public void fireEvent(String name, String args) {
        if (!"end".equals(name)) {
            super.fireEvent(name, args);
        }
        new ArrayList<>(listeners).forEach(l -> l.onCountDownEnd(new CountDownEvent(this)));
    }
}
