// Stand-in for the kd.bos platform: the list control showing a report's rows.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.events.SortAndFilterEvent;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private List<SortAndFilterEvent> columns = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    /** The columns with their sort and filter switches as the report plug-ins left them. */
    public List<SortAndFilterEvent> getColumns() {
        return columns;
    }

    public void setColumns(List<SortAndFilterEvent> columns) {
        this.columns = columns;
    }

    public IReportListModel getReportModel() {
        return rows::get;
    }
}
