/*
 * Drives the initialization progress report form. It narrows three F7 lookups: apps to those the
 * login user is permitted, schemes to enabled ones of the chosen app, and organizations to the
 * chosen org patterns. It clears dependent filters when their parent changes and rejects a query
 * that has no app or an inverted progress range. From a result row it opens the scheme in view
 * mode on a hyperlink click, or the scheme's guide form on the "view" operation. Both actions read
 * the report's current row, so they need a row to be selected.
 */
package kd.imsc.imic.report.deliveryinitial;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.imic.common.StringUtils;

public class ImicProgressReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {


    public ImicProgressReportPlugin() {
    }

    /**
     * The current user id from the request context; the app lookup filter is built from it each
     * time that lookup opens.
     */
    private Long getLoginUser() {
        return RequestContext.get().getCurrUserId();
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        for (SortAndFilterEvent event : list) {
            event.setFilter(false);
            event.setSort(false);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel model = this.getModel();
        BasedataEdit bizFilterColumn = this.getControl("bizappfiltercolum");
        // The permitted app list is fetched each time the lookup opens, so a change in permissions
        // shows up without reopening the report.
        bizFilterColumn.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<String> userBizApps = PermissionServiceHelper.getUserBizApps(getLoginUser());
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", userBizApps));
        });
        BasedataEdit schemeFilterColumn = this.getControl("schemefiltercolum");
        // The scheme lookup is filtered in beforeF7Select, which needs the app filter to be set
        // already.
        schemeFilterColumn.addBeforeF7SelectListener(this);
        BasedataEdit orgFilter = this.getControl("orgfiltercolum");
        orgFilter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The org pattern selection is read when the lookup opens; if none is chosen, no
            // filter is added and organizations are offered without that limit.
            MulBasedataDynamicObjectCollection orgPatternColl = (MulBasedataDynamicObjectCollection) model.getValue("orgpatternfilterculomn");
            if (orgPatternColl != null && !orgPatternColl.isEmpty()) {
                // Each selected row's value at index 2 is cast to Long and used in an "in" filter
                // on the organization's orgpattern field.
                List<Long> orgPatternId = orgPatternColl.stream().map(op -> (Long) op.get(2)).collect(Collectors.toList());
                beforeF7SelectEvent.addCustomQFilter(new QFilter("orgpattern", "in", orgPatternId));
            }
        });
        this.addItemClickListeners("toolbarap");
        ReportList reportList = this.getControl("reportlistap");
        // Clicks on report hyperlinks go to hyperLinkClick.
        reportList.addHyperClickListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = getView();
        FilterInfo filter = queryParam.getFilter();
        Object bizAppFilterValue = filter.getValue("bizappfiltercolum");
        if (bizAppFilterValue == null) {
            view.showErrorNotification(ResManager.loadKDString("查询条件："
                    + "\"应用\"不能为空。", "ImicProgressReportPlugin_11", "imsc-imic-platform"));
            return false;
        }
        BigDecimal lessThan = filter.getBigDecimal("rateltfiltercolumn");
        BigDecimal greaterThan = filter.getBigDecimal("rategtfiltercolumn");
        if ((lessThan != null && greaterThan != null)) {
            if (lessThan.compareTo(greaterThan) < 0) {
                // The doubled percent sign prints a literal percent sign, and the lower bound is
                // passed before the upper bound to match the message order.
                view.showErrorNotification(String.format(ResManager.loadKDString("查询条件："
                        + "初始化进度大于等于（%%）的值%1$s 大于 初始化进度小于等于（%%）的值%2$s。", "ImicProgressReportPlugin_8", "imsc-imic-platform"), greaterThan, lessThan));
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        Object source = event.getSource();
        // Only entity operations are handled. The "view" operation opens the guide, and this
        // method does not cancel it.
        if (source instanceof DefaultEntityOperate) {
            DefaultEntityOperate operation = (DefaultEntityOperate) source;
            String operateKey = operation.getOperateKey();
            if ("view".equals(operateKey)) {
                // 页面进入引导页面
                showInitGuideForm();
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hylevt) {
        String fieldName = hylevt.getFieldName();
        // Only the scheme column opens a form; clicks on other hyperlink columns are ignored.
        if ("initialscheme".equals(fieldName)) {
            showInitSchemeForm();
        }
    }

    /**
     * Opens the current row's scheme read-only in a new main tab, using its primary key.
     */
    private void showInitSchemeForm() {
        DynamicObject rowData = getCurrRowData();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("imic_initialscheme");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(rowData.getDynamicObject("initialscheme").getPkValue());
        this.getView().showForm(showParameter);
    }

    /**
     * 详情-->进入引导页面
     */
    private void showInitGuideForm() {
        // The form to open is taken from the scheme's initguide field after trimming. If that is
        // blank, the default guide form imic_initguide is used.
        DynamicObject rowData = getCurrRowData();
        Object schemeId = rowData.getDynamicObject("initialscheme").getPkValue();
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("imic_initialscheme", "initguide", filter.toArray());
        String formId = "imic_initguide";
        String initGuideForm = scheme.getString("initguide").trim();
        if (StringUtils.isNotEmpty(initGuideForm)) {
            formId = initGuideForm;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // The close callback is always tagged "imic_initguide", even when the scheme names another
        // guide form.
        showParameter.setCloseCallBack(new CloseCallBack(this, "imic_initguide"));
        showParameter.setHasRight(true);
        Map<String, Object> params = new HashMap<>(4);
        // The app number comes from the app chosen in the report filter, not from the row, so the
        // filter must still hold an app.
        params.put("initAppId", getModel().getDataEntity().getDynamicObject("bizappfiltercolum").getString("number"));
        params.put("initialscheme", schemeId);
        DynamicObject org = rowData.getDynamicObject("dimension");
        // The dimension parameter is passed only when the row has one; otherwise the guide gets
        // just the app and the scheme.
        if (org != null) {
            params.put("dimension", org.getPkValue());
        }
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    private DynamicObject getCurrRowData() {
        ReportList reportlistap = this.getControl("reportlistap");
        // The row index is the model's current entry row for the report list, which is then read
        // from the report's own model.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
        return reportlistap.getReportModel().getRowData(rowIndex);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (StringUtils.equals("schemefiltercolum", evt.getProperty().getName())) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            Object value = this.getModel().getValue("bizappfiltercolum");
            Object pkValue = null;
            // With no app chosen, the lookup is cancelled and an error is shown. The filters below
            // are still built, with a null key.
            if (value == null) {
                evt.setCancel(true);
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("请先选择查询条件："
                                + "\"应用\"。", "ImicProgressReportPlugin_9", "imsc-imic-platform"));
            } else if (value instanceof DynamicObject) {
                DynamicObject bizCloudDynamicObject = (DynamicObject) value;
                pkValue = bizCloudDynamicObject.getPkValue();
            }
            List<QFilter> customQFilters = new ArrayList<>(10);
            // Only enabled schemes of the chosen app are listed. Setting these filters replaces
            // any list filters already on the parameter.
            customQFilters.add(new QFilter("enable", "=", '1'));
            customQFilters.add(new QFilter("bizapp_id", "=", pkValue));
            showParameter.getListFilterParameter().setQFilters(customQFilters);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Clearing the child filter when its parent changes keeps a stale scheme or organization
        // from outliving the app or org pattern it was chosen under.
        switch (name) {
            case "bizappfiltercolum":
                this.getModel().setValue("schemefiltercolum", null);
                break;
            case "orgpatternfilterculomn":
                // 组织架构模型变化，清空管控组织
                this.getModel().setValue("orgfiltercolum", null);
                break;
            default:
        }
    }

}
