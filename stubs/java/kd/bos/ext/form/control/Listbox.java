// Stand-in for the host platform's list box: items are printed; a click (event click=<itemId>) reaches its
// listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.standin.Out;

public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> items) {
        Out.print(getView(), getKey() + " items: "
                + items.stream().map(i -> i.getId() + " " + i.getName()).collect(Collectors.joining(", ")));
    }

    public void activeItem(String itemId) {
        Out.print(getView(), getKey() + " active item: " + itemId);
    }

    @Override
    public void fireEvent(String name, String args) {
        if (!"click".equals(name)) {
            super.fireEvent(name, args);
        }
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(new ListboxEvent(this, args));
        }
    }
}
