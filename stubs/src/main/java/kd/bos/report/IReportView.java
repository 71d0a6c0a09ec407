// Stand-in for the kd.bos platform: the view of a report form.
package kd.bos.report;

public interface IReportView extends kd.bos.form.IFormView {
}
