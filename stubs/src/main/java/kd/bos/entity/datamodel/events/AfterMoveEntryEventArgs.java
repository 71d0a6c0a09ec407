// Stand-in for the kd.bos platform: entry rows were moved, with their new indexes.
package kd.bos.entity.datamodel.events;

public class AfterMoveEntryEventArgs {
    private final int[] rowIndexs;

    public AfterMoveEntryEventArgs(int[] rowIndexs) {
        this.rowIndexs = rowIndexs;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
