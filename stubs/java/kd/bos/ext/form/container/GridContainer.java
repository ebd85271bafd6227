// Stand-in for the host platform's card grid container: what plug-ins set on it (layout, cards, design mode)
// is printed; its items (add, delete, save, switch scheme, ...) are clicked through the runner's event step.
package kd.bos.ext.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.standin.ItemControl;
import kd.bos.standin.Out;

public class GridContainer extends ItemControl {
    /** The layout shown: a JSON array of {"i": card id, "x", "y", "w", "h"}. */
    public void reset(String layout) {
        Out.print(getView(), getKey() + " layout: " + layout);
    }

    public void addCards(List<Map<String, Object>> cards) {
        Out.print(getView(), getKey() + " cards added: " + Out.json(cards));
    }

    public void setDesignMode(boolean designMode) {
        Out.print(getView(), getKey() + " design mode: " + designMode);
    }

    public void setIsDefaultVisible(boolean visible) {
        Out.print(getView(), getKey() + " set-as-default " + (visible ? "shown" : "hidden"));
    }

    public void triggerContainer() {
        Out.print(getView(), getKey() + " refreshed");
    }
}
