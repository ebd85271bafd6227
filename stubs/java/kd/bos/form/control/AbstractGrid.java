// Stand-in for the host platform's grid: holds the focused row.
package kd.bos.form.control;

import kd.bos.standin.StandinModel;

public class AbstractGrid extends Control {
    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }

    /** The user focuses a row: the grid's state and its entry's current row follow. */
    public void focusRow(int row) {
        entryState.setFocusRow(row);
        ((StandinModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
    }

    /** The grid's client state: the focused row, -1 when none. */
    public static class EntryState {
        private int focusRow = -1;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }
}
