// Stand-in for the kd.bos platform: the grid of an entry, with its selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows.clone();
        focus(focusRow);
    }

    private void focus(int row) {
        if (getView() != null && row >= 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }

    public void selectRows(int row, boolean clearSelection) {
        if (clearSelection) {
            selectRows = new int[]{row};
        } else if (Arrays.stream(selectRows).noneMatch(r -> r == row)) {
            selectRows = Arrays.copyOf(selectRows, selectRows.length + 1);
            selectRows[selectRows.length - 1] = row;
        }
        focus(row);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }
}
