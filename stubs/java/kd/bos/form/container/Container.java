// Stand-in for the host platform's container control: the controls a plug-in adds (as control metadata maps),
// inserts or deletes are printed; its items are the controls of the keys added and not deleted since.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.standin.Out;

public class Container extends Control {
    private final List<String> itemKeys = new ArrayList<>();

    public void addControls(List<Map<String, Object>> controls) {
        Out.print(getView(), getKey() + " controls added: " + Out.json(controls));
        controls.forEach(c -> itemKeys.add(String.valueOf(c.get("key"))));
    }

    /** The controls go in at this position (-1: at the end). */
    public void insertControls(int index, List<Map<String, Object>> controls) {
        Out.print(getView(), getKey() + " controls inserted at " + index + ": " + Out.json(controls));
        List<String> keys = new ArrayList<>();
        controls.forEach(c -> keys.add(String.valueOf(c.get("key"))));
        itemKeys.addAll(index < 0 || index > itemKeys.size() ? itemKeys.size() : index, keys);
    }

    public void deleteControls(String... keys) {
        Out.print(getView(), getKey() + " controls deleted: " + String.join(", ", keys));
        itemKeys.removeAll(Arrays.asList(keys));
    }

    /** The controls in the container, as the view finds them by key. */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        itemKeys.forEach(k -> items.add(getView().getControl(k)));
        return items;
    }
}
