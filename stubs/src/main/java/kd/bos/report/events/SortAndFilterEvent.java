// Stand-in for the kd.bos platform: sort and filter switches of one report column.
package kd.bos.report.events;

public class SortAndFilterEvent {

    private boolean filter;
    private boolean sort;

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }
}
