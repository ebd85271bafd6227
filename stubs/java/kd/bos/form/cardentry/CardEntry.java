// Stand-in for the host platform's card entry: the selected cards are the rows of the runner's row step.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** The entry the card entry shows: its own key. */
    public String getEntryKey() {
        return getKey();
    }

}
