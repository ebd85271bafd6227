// Stand-in for the host platform's base data field editor: its F7 listeners hear the runner's f7 step, and
// its binding listeners hear each value it binds.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.standin.Out;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BasedataEditListener> editListeners = new ArrayList<>();

    private kd.bos.orm.query.QFilter qFilter;

    /** The filter of the F7 list (the runner's f7 step lists the rows it holds for). */
    public void setQFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBasedataEditListener(BasedataEditListener listener) {
        editListeners.add(listener);
    }

    /** Before the F7 list opens: its listeners may change the list's parameters. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        new ArrayList<>(f7Listeners).forEach(l -> l.beforeF7Select(event));
    }

    /** The field binds a value: listeners may change the text shown, which is printed. */
    public void bindData(DynamicObject value) {
        AfterBindingDataEvent event = new AfterBindingDataEvent(this, value);
        new ArrayList<>(editListeners).forEach(l -> l.afterBindingData(event));
        if (event.getDisplayProp() != null) {
            Out.print(getView(), getKey() + " shows: " + event.getDisplayProp());
        }
    }
}
