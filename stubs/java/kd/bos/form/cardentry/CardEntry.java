// Stand-in for the host platform's card entry: the selected card is the focused row (the runner's row step).
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public int[] getSelectRows() {
        int row = getEntryState().getFocusRow();
        return row < 0 ? new int[0] : new int[] { row };
    }
}
