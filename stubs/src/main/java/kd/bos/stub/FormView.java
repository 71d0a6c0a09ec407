// Stand-in for the kd.bos platform: an open form (view) keeping what a person would see, with the user's gestures.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IReportView {
    public record Notice(String kind, String message) {
    }

    public record Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
    }

    private static final Map<String, Supplier<Control>> KINDS = Map.ofEntries(
            Map.entry("Control", Control::new), Map.entry("Label", Label::new), Map.entry("Vector", Vector::new),
            Map.entry("Image", Image::new), Map.entry("ProgressBar", ProgressBar::new), Map.entry("Toolbar", Toolbar::new),
            Map.entry("Container", Container::new), Map.entry("CardEntry", CardEntry::new),
            Map.entry("EntryGrid", EntryGrid::new), Map.entry("FilterGrid", FilterGrid::new),
            Map.entry("ComboEdit", ComboEdit::new), Map.entry("BasedataEdit", BasedataEdit::new),
            Map.entry("AnchorControl", AnchorControl::new), Map.entry("ReportList", ReportList::new));

    final FormShowParameter parameter;
    final FormMeta meta;
    final FormView parent;
    final FormModel model;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private String url;
    private Object returnData;
    private boolean closed;
    String cancelMessage;
    private int depth;
    private final List<Runnable> clientActions = new ArrayList<>();

    FormView(FormShowParameter parameter, FormMeta meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.model = new FormModel(this, EntityMetadataCache.getDataEntityType(meta.entity));
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    // ---- what a person sees ----

    public boolean isOpened() {
        return cancelMessage == null;
    }

    /** The message shown when preOpenForm cancelled the open. */
    public String getCancelMessage() {
        return cancelMessage;
    }

    public List<Notice> getNotices() {
        return notices;
    }

    /** The confirms shown and not answered yet. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<FormView> getChildren() {
        return children;
    }

    /** The form shown last into a container (target key) of this view, or null. */
    public FormView getChild(String targetKey) {
        return children.stream().filter(c -> targetKey.equals(c.parameter.getOpenStyle().getTargetKey()))
                .reduce((first, last) -> last).orElse(null);
    }

    /** A form shown into a container goes when the container is deleted or gets another form. */
    public void removeChildrenIn(Collection<String> targetKeys) {
        children.removeIf(c -> c.parameter.getOpenStyle().getTargetKey() != null && targetKeys.contains(c.parameter.getOpenStyle().getTargetKey()));
    }

    public String getUrl() {
        return url;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    // ---- IFormView ----

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        JSONObject info = control == null ? meta.control(key) : null;
        if (info != null) {
            control = KINDS.get(info.getString("kind")).get();
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    /**
     * Here this returns the same view as getView, plug-ins included; the platform's
     * getViewNoPlugin gives a view of the page without its plug-ins loaded.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * Empty body in this stub, so nothing is pushed anywhere; in the platform updateView sends the
     * model's current values to the client to refresh what is displayed.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty body in this stub; the platform refreshes the one control or field key on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty body in this stub; the platform refreshes the field's cell at that entry row on the
     * client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> map) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(map);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter.getAppId() == null) {
            parameter.setAppId(this.parameter.getAppId());
        }
        if (FormMeta.get(parameter.getFormId()) != null) {
            String target = parameter.getOpenStyle().getTargetKey();
            if (target != null) {
                removeChildrenIn(List.of(target));
            }
            FormView child = Host.open(parameter, this);
            children.add(child);
            if (!child.isOpened()) {
                showTipNotification(child.getCancelMessage());
            }
        }
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        confirms.add(new Confirm(msg, options, null));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(msg, options, callBack));
    }

    @Override
    public void showTipNotification(String msg) {
        notices.add(new Notice("tip", msg));
    }

    @Override
    public void showErrorNotification(String msg) {
        notices.add(new Notice("error", msg));
    }

    @Override
    public void showSuccessNotification(String msg) {
        notices.add(new Notice("success", msg));
    }

    @Override
    public void openUrl(String url) {
        this.url = url;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        JSONObject op = meta.operation(operationKey);
        DefaultEntityOperate operate = new DefaultEntityOperate();
        operate.setOperateKey(operationKey);
        operate.setOption(option);
        return runOperate(operate, op == null ? "donothing" : op.getString("type"), op == null ? null : op.getString("entry"));
    }

    /** beforeDoOperation (cancel stops it) → the operation by its type → afterDoOperation. */
    public OperationResult runOperate(FormOperate operate, String type, String entry) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            return result;
        }
        result.setSuccess(true);
        int row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        AfterMoveEntryEventArgs moved = new AfterMoveEntryEventArgs(new int[]{row});
        switch (type) {
            case "save", "enable", "disable", "delete" -> {
                result = Operations.execute(operate.getOperateKey(), meta.entity,
                        new DynamicObject[]{model.getDataEntity(true)}, operate.getOption());
                if (!result.getAllErrorOrValidateInfo().isEmpty()) {
                    showErrorNotification(result.getAllErrorOrValidateInfo().stream()
                            .map(IOperateInfo::getMessage).collect(Collectors.joining("\n")));
                }
            }
            case "deleteentry" -> model.deleteEntryRows(entry, selectedRows(entry));
            case "moveentryup" -> {
                if (row > 0) {
                    model.moveEntryRow(entry, row, row - 1);
                    fire(p -> p.afterMoveEntryUp(moved));
                }
            }
            case "moveentrydown" -> {
                if (row >= 0 && row < model.getEntryRowCount(entry) - 1) {
                    model.moveEntryRow(entry, row, row + 1);
                    fire(p -> p.afterMoveEntryDown(moved));
                }
            }
            case "setentrytop" -> {
                if (row > 0) {
                    model.moveEntryRow(entry, row, 0);
                    fire(p -> p.afterSetEntryTop(moved));
                }
            }
            default -> {
            }
        }
        OperationResult done = result;
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operate.getOperateKey(), done)));
        return result;
    }

    /** A server round trip (an open, a value set); what the client does in reply follows it. */
    public void roundTrip(Runnable work) {
        depth++;
        try {
            work.run();
        } finally {
            depth--;
        }
        while (depth == 0 && !clientActions.isEmpty()) {
            roundTrip(clientActions.remove(0));
        }
    }

    /** The client keeps a card entry's selection in the control's "selectfield" of each row, after the round trip. */
    public void bindSelection(String entryKey, int[] rows) {
        String field = meta.control(entryKey) == null ? null : meta.control(entryKey).getString("selectfield");
        if (field == null) {
            return;
        }
        clientActions.add(() -> {
            for (int i = 0; i < model.getEntryRowCount(entryKey); i++) {
                int row = i;
                model.setValue(field, java.util.Arrays.stream(rows).anyMatch(r -> r == row), row);
            }
        });
        roundTrip(() -> { });
    }

    private int[] selectedRows(String entry) {
        Control grid = controls.get(entry);
        int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
        return rows.length > 0 ? rows : new int[]{model.getEntryCurrentRowIndex(entry)};
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /**
     * Empty body in this stub; in the platform sendFormAction sends the given view's pending
     * client actions to the client so its changes show up.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    // ---- user gestures ----

    /** Clicks a control: its click listeners, then the operation bound to it, if any. */
    public void click(String key) {
        Control control = getControl(key);
        EventObject event = new EventObject(control);
        new ArrayList<>(control.getClickListeners()).forEach(l -> l.click(event));
        JSONObject info = meta.control(key);
        if (info.containsKey("op")) {
            invokeOperation(info.getString("op"));
        }
    }

    /** Clicks a toolbar item: beforeItemClick (cancel stops it), then the item's operation. */
    public void clickItem(String itemKey) {
        for (String key : meta.controls.keySet()) {
            JSONObject items = meta.control(key).getJSONObject("items");
            if (items != null && items.containsKey(itemKey)) {
                Toolbar toolbar = getControl(key);
                String opKey = items.getString(itemKey);
                BeforeItemClickEvent event = new BeforeItemClickEvent(toolbar, opKey);
                Set<ItemClickListener> listeners = new LinkedHashSet<ItemClickListener>(plugins);
                listeners.addAll(toolbar.getItemClickListeners());
                listeners.forEach(l -> l.beforeItemClick(event));
                if (!event.isCancel() && opKey != null) {
                    invokeOperation(opKey);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no toolbar item " + itemKey);
    }

    /** Selects rows of an entry grid; the first becomes the current row. */
    public void selectRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(rows, rows.length > 0 ? rows[0] : -1);
    }

    public void clickRow(String entryKey, int row) {
        selectRows(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        RowClickEvent event = new RowClickEvent(grid, row);
        new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(event));
    }

    public void doubleClickRow(String entryKey, int row) {
        selectRows(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        RowClickEvent event = new RowClickEvent(grid, row);
        new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowDoubleClick(event));
    }

    public void clickCell(String entryKey, int row, String fieldKey) {
        selectRows(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        CellClickEvent event = new CellClickEvent(grid, row, fieldKey);
        new ArrayList<>(grid.getCellClickListeners()).forEach(l -> l.cellClick(event));
    }

    /** Answers the last open confirm; its plug-in gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        Confirm confirm = confirms.remove(confirms.size() - 1);
        if (confirm.callBack() != null) {
            confirm.callBack().getPlugin().confirmCallBack(
                    new MessageBoxClosedEvent(this, confirm.callBack().getCallBackId(), result));
        }
    }

    /** Opens the F7 of a base data field: beforeF7Select with a list show parameter. */
    public BeforeF7SelectEvent openF7(String fieldKey) {
        BasedataEdit edit = getControl(fieldKey);
        IDataEntityProperty property = model.getProperty(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        if (property instanceof BasedataProp) {
            list.setBillFormId(((BasedataProp) property).getBaseEntityId());
        } else if (property instanceof MulBasedataProp) {
            list.setBillFormId(((MulBasedataProp) property).getBaseEntityId());
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, list);
        new ArrayList<>(edit.getBeforeF7SelectListeners()).forEach(l -> l.beforeF7Select(event));
        return event;
    }

    /** Runs the report query: filter values → verifyQuery → columns (setSortAndFilter) → list data plug-in → rows of the report list (null if refused). */
    public List<DynamicObject> query() {
        ReportQueryParam param = new ReportQueryParam();
        for (IDataEntityProperty property : model.getType().getProperties()) {
            Object value = model.getDataEntity().get(property.getName());
            if (value instanceof MulBasedataDynamicObjectCollection) {
                DynamicObjectCollection refs = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> refs.add(row.getDynamicObject("fbasedataid")));
                value = refs.isEmpty() ? null : refs;
            }
            param.getFilter().addFilterItem(property.getName(), value);
        }
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return null;
            }
        }
        AbstractReportListDataPlugin listPlugin = FormMeta.newInstance(meta.report.getString("plugin"));
        JSONObject columns = meta.report.getJSONObject("columns");
        List<SortAndFilterEvent> sortAndFilter = new ArrayList<>();
        columns.keySet().forEach(key -> sortAndFilter.add(new SortAndFilterEvent(key)));
        plugins.stream().filter(AbstractReportFormPlugin.class::isInstance)
                .forEach(p -> ((AbstractReportFormPlugin) p).setSortAndFilter(sortAndFilter));
        DynamicObjectType rowType = new DynamicObjectType("reportlistap");
        columns.forEach((key, entity) -> rowType.getProperties().add("".equals(entity)
                ? new FieldProp(key, key, key, "text", null) : new BasedataProp(key, key, key, (String) entity)));
        List<DynamicObject> rows = new ArrayList<>();
        for (Row source : listPlugin.query(param, null)) {
            DynamicObject row = new DynamicObject(rowType);
            columns.forEach((key, entity) -> {
                Object value = source.get(key);
                row.set(key, "".equals(entity) || value == null ? value
                        : BusinessDataServiceHelper.loadSingle(value, (String) entity));
            });
            rows.add(row);
        }
        this.<ReportList>getControl("reportlistap").setRows(rows);
        this.<ReportList>getControl("reportlistap").setColumns(sortAndFilter);
        return rows;
    }

    /** Clicks a hyperlink cell of the report list; the row becomes the current row. */
    public void clickHyperLink(String fieldName, int row) {
        model.setEntryCurrentRowIndex("reportlistap", row);
        ReportList list = getControl("reportlistap");
        HyperLinkClickEvent event = new HyperLinkClickEvent(list, fieldName, row);
        new ArrayList<>(list.getHyperLinkClickListeners()).forEach(l -> l.hyperLinkClick(event));
    }
}
