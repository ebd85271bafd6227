// Stand-in for the host platform's grid: holds the selected rows and the focused one.
package kd.bos.form.control;

import kd.bos.standin.StandinModel;

public class AbstractGrid extends Control {
    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }

    private int[] selectRows = new int[0];

    /** The user focuses a row: the grid's state and its entry's current row follow. */
    public void focusRow(int row) {
        selectRows(row);
    }

    /** The user selects rows (the first is focused). */
    public void selectRows(int... rows) {
        selectRows = rows;
        entryState.setFocusRow(rows.length == 0 ? -1 : rows[0]);
        if (rows.length > 0) {
            ((StandinModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    public int[] getSelectRows() {
        return selectRows;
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
