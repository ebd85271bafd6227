// Stand-in for the host platform's entry grid: a row double-click (event rowDoubleClick=<row>) focuses the
// row and reaches the row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void setPageIndex(int pageIndex) {
        // the stand-in shows every row: there are no pages
    }

    @Override
    public void fireEvent(String name, String args) {
        if (!"rowDoubleClick".equals(name)) {
            super.fireEvent(name, args);
        }
        int row = Integer.parseInt(args.trim());
        focusRow(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowDoubleClick(new RowClickEvent(this, row));
        }
    }
}
