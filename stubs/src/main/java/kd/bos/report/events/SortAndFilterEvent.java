// Stand-in for the kd.bos platform: sort and filter switches of one report column.
package kd.bos.report.events;

public class SortAndFilterEvent {

    private final String columnName;
    private boolean filter = true;
    private boolean sort = true;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }
}
