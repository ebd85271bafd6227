// Stand-in for the host platform's search box: the runner's event step "enter=<text>" searches.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The box's sub-controls: none in the stand-in. */
    public List<Control> getItems() {
        return new ArrayList<>();
    }

    @Override
    public void fireEvent(String name, String args) {
        if ("enter".equals(name)) {
            SearchEnterEvent e = new SearchEnterEvent(this, args);
            new ArrayList<>(listeners).forEach(l -> l.search(e));
        } else {
            super.fireEvent(name, args);
        }
    }
}
