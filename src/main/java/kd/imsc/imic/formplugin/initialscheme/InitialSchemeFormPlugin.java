/*
 * Drives the edit form of an initialization scheme, whose steps sit in the "itemgroup" card entry
 * and whose task items sit in the nested "imic_initentry_items" entry. Clicks on the
 * page-parameter and data-judgement fields open modal child forms, and closedCallBack writes their
 * returned values into the current item row. Before save, enable, delete, step deletion and item
 * deletion or disabling, the plugin queries stored schemes, assignment records and progress
 * records. When one of these checks calls for confirmation, it cancels the operation and shows a
 * confirm box. confirmCallBack then re-invokes the operation, or deletes the rows whose indexes
 * were kept in the page cache. The inititem F7 is limited to main forms outside blacklisted apps
 * and clouds.
 */
package kd.imsc.imic.formplugin.initialscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplEditPlugin;
import kd.imsc.imic.common.InitIalSchemeHelper;
import kd.imsc.imic.common.StringUtils;

/**
 * @explain:【维护任务初始化方案】表单插件
 **/
public class InitialSchemeFormPlugin extends ImbdBdTplEditPlugin implements BeforeF7SelectListener {

    /**
     * Field keys shared by several handlers; BIZ_APP is also the custom parameter name read in
     * afterCreateNewData and the field used in the scheme queries.
     */
    private static final String BIZ_APP = "bizapp";
    private static final String USE_DIMENSION = "usedimension";
    private static final String PAGE_PARAM = "pageparam";
    private static final String JUDGE_BASIS = "datajudgebasis";

    // 页面入参开发单据标识
    private static final String PAGE_ENTER_PARAM_BILL = "imic_pageparam";

    // 维度改变提示
    private static final String CONFIRM_DIMENSION_CHANGED = "dimension_changed";
    // 删除步骤提示
    private static final String CONFIRM_CACHE_DELETE_STEP = "cacheDeleteStep";
    // 删除任务项提示
    private static final String CONFIRM_ITEM_TASK = "taskDeleteConfirm";
    // 删除任务项key缓存
    private static final String CONFIRM_CACHE_DELETE_TASK = "cacheDeleteTask";
    // 删除步骤明细
    private static final String CONFIRM_STEP_DELETE = "stepDeleteConfirm";
    // 未开启维度管理提示
    private static final String CONFIRM_NOT_USE_DIMENSION = "_notUseDmsnConfirm";


    /**
     * Registration happens before the view raises any events, so these hooks must be added here
     * for click, beforeItemClick and beforeF7Select to be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_save");
        this.addClickListeners(PAGE_PARAM, JUDGE_BASIS);

        // 注册基础资料F7选择事件-影响范围
        BasedataEdit initItem = this.getView().getControl("inititem");
        // Without this listener, beforeF7Select would not run for the inititem field and the item
        // picker would show unfiltered forms.
        initItem.addBeforeF7SelectListener(this);
    }

    /**
     * Both branches act on the current task-item row inside the currently selected step, so
     * getValue is called with the item row index first and the step index second.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        int rowIndex = getModel().getEntryCurrentRowIndex("imic_initentry_items");
        int parentIndex = getModel().getEntryCurrentRowIndex("itemgroup");
        // Opens the page-parameter form modally and passes the item's model type and form number
        // so the child can identify the target form; when no item is chosen, only a single-space
        // model type is sent.
        if (PAGE_PARAM.equals(controlKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(PAGE_ENTER_PARAM_BILL);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            DynamicObject initItem = (DynamicObject) getModel().getValue("inititem", rowIndex, parentIndex);
            if (initItem != null) {
                String modelType = initItem.getString("modeltype");
                String formNum = initItem.getString("number");
                // 表单识别
                formShowParameter.setCustomParam("modeltype", modelType);
                formShowParameter.setCustomParam("formnumber", formNum);
            } else {
                // 表单识别
                formShowParameter.setCustomParam("modeltype", " ");
            }
            // 缓存已经存在的值
            formShowParameter.setCustomParam("entrypageparams", getModel().getValue("pageparam", rowIndex, parentIndex));
            // The action id "pageParamCallBack" must match the check in closedCallBack, which
            // stores the returned value in the pageparam field.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "pageParamCallBack"));
            this.getView().showForm(formShowParameter);
        } else if (JUDGE_BASIS.equals(controlKey)) {
            // 处理任务/初始化项
            DynamicObject initItem = (DynamicObject) getModel().getValue("inititem", rowIndex, parentIndex);
            // When no item is chosen, a single space is passed instead of null, so the child form
            // always receives a string.
            String initItemNumber = initItem == null ? " " : initItem.getString("number");
            // 获取任务项中条件
            String conditionJson = (String) getModel().getValue("datajudgebasisdesc_tag", rowIndex, parentIndex);
            // 维度
            DynamicObject dimensionType = (DynamicObject) getModel().getValue("dimensiontype");
            // dimensiontype is a header field, so it is read without row indexes, unlike the entry
            // fields above.
            String dimensionNumber = dimensionType == null ? " " : dimensionType.getString("number");

            // Sends three values to the judgement-basis form: the item number, the condition JSON
            // already stored in the hidden tag field (so an existing condition can be edited), and
            // the dimension number.
            FormShowParameter formShowParameter = new FormShowParameter();
            // 页面数据判断基准标识
            formShowParameter.setFormId("imic_data_judgebasis");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 获取初始化项
            formShowParameter.setCustomParam("initItemNumber", initItemNumber);
            // 是否已经有值
            formShowParameter.setCustomParam("conditionJson", conditionJson);
            // 传入维度类型
            formShowParameter.setCustomParam("dimensionNumber", dimensionNumber);
            // closedCallBack routes the result of "dataJudgeBasisCallBack" to receiveCondition,
            // which fills the three judgement-basis fields of the current row.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "dataJudgeBasisCallBack"));
            // 打开界面
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Copies the caller's bizapp custom parameter into a new scheme so it belongs to that app.
     * When the parameter is absent, the field stays empty, and later checks that read bizapp's
     * primary key depend on it being filled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取应用
        Object bizAppId = this.getView().getFormShowParameter().getCustomParam(BIZ_APP);
        if (bizAppId != null) {
            getModel().setValue(BIZ_APP, bizAppId);
        }
    }

    /**
     * Selects the first step card after binding, so the task-item entry has a parent row for the
     * current-row lookups used in click and propertyChanged. Row 0 is selected whatever the number
     * of steps.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 缺省选中第0行
        CardEntry cardEntry = this.getControl("itemgroup");
        cardEntry.selectRows(new int[]{0}, 0);
    }

    /**
     * Only the first entry of the change set is used as the new value, and both row indexes are
     * read at the moment of the change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int parentIndex = getModel().getEntryCurrentRowIndex("itemgroup");
        int rowIndex = getModel().getEntryCurrentRowIndex("imic_initentry_items");
        // A new init item invalidates the page parameters and judgement basis built for the
        // previous item's form, so all of them are cleared on the same row.
        if (StringUtils.equals(key, "inititem")) {
            // 任务项变更，清空参数设置页面
            getModel().setValue(PAGE_PARAM, null, rowIndex, parentIndex);
            // 清空数据判断基准
            deleteRowDataJudgeBasisInfo(parentIndex, rowIndex);
        } else if (StringUtils.equals(key, JUDGE_BASIS) && StringUtils.isBlank((String) newValue)) {
            // When the visible basis field becomes blank, the description and the full JSON tag
            // are cleared as well, so the three fields stay in step.
            getModel().setValue("datajudgebasisdesc", null, rowIndex, parentIndex);
            getModel().setValue("datajudgebasisdesc_tag", null, rowIndex, parentIndex);
        } else if (StringUtils.equals(key, USE_DIMENSION)) {
            // Casts the new value to boolean, so usedimension must be a boolean field. Turning it
            // on defaults the dimension to the org entity, while turning it off leaves
            // dimensiontype as it was.
            boolean closeDimen = (boolean) newValue;
            if (closeDimen) {
                // 启用维度管理时，默认以组织为维度
                getModel().setValue("dimensiontype", "bos_org");
            }
        }
    }

    // 行清空数据判断基准字段值
    private void deleteRowDataJudgeBasisInfo(int parentIndex, int rowIndex) {
        // Takes the step index first, while setValue takes the item row first and the step index
        // second; the argument order differs between the two.
        getModel().setValue(JUDGE_BASIS, null, rowIndex, parentIndex);
        getModel().setValue("datajudgebasisdesc", null, rowIndex, parentIndex);
        getModel().setValue("datajudgebasisdesc_tag", null, rowIndex, parentIndex);
    }

    /**
     * 保存、启用、删除前校验，需要时弹出确认提示
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Works on toolbar clicks, before any operation runs. A cancelled click shows a confirm
        // box whose callback id decides in confirmCallBack how the operation is resumed.
        super.beforeItemClick(evt);
        String opKey = evt.getOperationKey();
        if (StringUtils.equals("save", opKey)) {
            // isDmsnChanged has already shown its own confirm box when it returns true. Cancelling
            // here stops the save until the user answers, and a yes re-invokes save from
            // confirmCallBack.
            if (isDmsnChanged()) {
                evt.setCancel(true);
                return;
            }
            // 状态校验
            boolean useDimension = (boolean) getModel().getValue(USE_DIMENSION);
            // Only a new scheme without dimension management is checked here. If the same app
            // already has an enabled scheme without dimensions, the user must confirm, under the
            // callback id "save_notUseDmsnConfirm".
            boolean isAddNew = this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW);
            if (isAddNew && !useDimension) {
                // Reads the primary key of bizapp through getDynamicObject and casts it to String,
                // so this path expects bizapp to be set and its key to be a string.
                String appId = (String) getModel().getDataEntity().getDynamicObject(BIZ_APP).getPkValue();
                boolean isNeedDisable = QueryServiceHelper.exists("imic_initialscheme", new QFilter(BIZ_APP, "=", appId)
                        .and("enable", "=", Boolean.TRUE).and(USE_DIMENSION, "=", Boolean.FALSE).toArray());
                if (isNeedDisable) {
                    String tips = ResManager.loadKDString("\u65b0\u589e\u65e0\u7ef4\u5ea6\u7ba1\u7406\u7684\u65b9\u6848\u65f6\uff0c\u5c06\u7981\u7528\u5f53\u524d\u5e94\u7528\u4e0b\u5176\u4ed6\u521d\u59cb\u5316\u65b9\u6848\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed", "InitialSchemeFormPlugin_0", "imsc-imic-platform", new Object[0]);
                    this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(opKey + CONFIRM_NOT_USE_DIMENSION, this));
                    evt.setCancel(true);
                }
            }
        } else if (StringUtils.equals("enable", opKey)) {
            // The enable field is compared with the string "1". A scheme that is already enabled
            // gets a tip, and the click is cancelled without any query.
            boolean enable = StringUtils.equals("1", (String) getModel().getValue("enable"));
            if (enable) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u4e3a\u53ef\u7528\u72b6\u6001", "InitialSchemeFormPlugin_6", "imsc-imic-platform", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 未启用维度管理，启用时提示其他方案会被禁用
            boolean useDimension = (boolean) getModel().getValue(USE_DIMENSION);
            if (!useDimension) {
                DynamicObject app = (DynamicObject) getModel().getValue(BIZ_APP);
                QFilter qFilter = new QFilter(BIZ_APP, "=", app.getPkValue());
                Object pkValue = getModel().getDataEntity(false).getPkValue();
                qFilter.and(new QFilter("id", "not in", pkValue));
                // If no other scheme exists, the method returns and the enable operation continues
                // without a prompt.
                boolean exists = QueryServiceHelper.exists("imic_initialscheme", qFilter.toArray());
                if (!exists) {
                    return;
                }
                String tips = ResManager.loadKDString("\u5c06\u7981\u7528\u5f53\u524d\u5e94\u7528\u4e0b\u5176\u4ed6\u521d\u59cb\u5316\u65b9\u6848\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed", "InitialSchemeFormPlugin_2", "imsc-imic-platform", new Object[0]);
                this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(opKey + CONFIRM_NOT_USE_DIMENSION, this));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals("delete", opKey)) {
            // When InitIalSchemeHelper reports records for this scheme, the delete waits for
            // confirmation. confirmCallBack then deletes with the progress and assignment
            // references ignored.
            Object pkValue = getModel().getDataEntity().getPkValue();
            boolean existSchemeRecord = InitIalSchemeHelper.existSchemeRecord(pkValue);
            if (existSchemeRecord) {
                String showTip = ResManager.loadKDString("\u5f53\u524d\u65b9\u6848\u5df2\u5206\u914d/\u5df2\u5b58\u5728\u4efb\u52a1\u6807\u8bb0\u5b8c\u6210\uff0c\u662f\u5426\u786e\u8ba4\u5220\u9664\uff1f", "InitialSchemeFormPlugin_1", "imsc-imic-platform", new Object[0]);
                this.getView().showConfirm(showTip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteConfirm", this));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Only operations whose source is an AbstractOperate are routed, and the operation key decides
     * which check runs. Cancelling args stops the operation before it executes.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            if (StringUtils.equals("deletegroup", opKey)) {
                // 删除步骤
                beforeDeleteStep(args);
            } else if (StringUtils.equals("deleteconfig", opKey)) {
                // 删除任务项
                beforeItemsOpTaskItem(args, true);
            } else if (StringUtils.equals("preview", opKey)) {
                // Preview requires a stored scheme with the same number as the form. The check is
                // made by number, not by primary key.
                Object schemeNumber = getModel().getValue("number");
                boolean exists = QueryServiceHelper.exists("imic_initialscheme", new QFilter("number", "=", schemeNumber).toArray());
                if (!exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u4fdd\u5b58\u65b9\u6848", "InitialSchemeFormPlugin_7", "imsc-imic-platform", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            } else if (StringUtils.equals("itemenable", opKey)) {
                // Enabling is refused when any selected item is already enabled.
                // enableOperateCheck has already shown the reason.
                if (!enableOperateCheck(true)) {
                    args.setCancel(true);
                    return;
                }
            } else if (StringUtils.equals("itemdisenable", opKey)) {
                // Disabling is first checked for rows that are already disabled, then for
                // completion records in the same way as deletion, with isDelete set to false.
                if (!enableOperateCheck(false)) {
                    args.setCancel(true);
                    return;
                }
                // 禁用任务
                beforeItemsOpTaskItem(args, false);
            } else if (StringUtils.equals("save", opKey)) {
                // Save passes two content checks in beforeSave; the dimension and app checks
                // already ran in beforeItemClick.
                beforeSave(args);
            }
        }
    }

    /**
     * 保存方案前校验：
     * 至少需要启用一个任务项；
     * 已分配的组织需在当前组织视图范围内
     */
    private void beforeSave(BeforeDoOperationEventArgs args) {
        // 全部禁用
        boolean isAllDisEnable = true;
        // getDataEntity(true) loads the full entry data so that every step and item can be
        // scanned. The break leaves only the inner loop, but once the flag is false it stays
        // false.
        DynamicObjectCollection schemeGroups = this.getModel().getDataEntity(true).getDynamicObjectCollection("itemgroup");
        for (DynamicObject schemeGroup : schemeGroups) {
            DynamicObjectCollection schemeItems = schemeGroup.getDynamicObjectCollection("imic_initentry_items");
            for (DynamicObject schemeItem : schemeItems) {
                boolean isEnable = schemeItem.getBoolean("itemenabled");
                if (isEnable) {
                    isAllDisEnable = false;
                    break;
                }
            }
        }
        // A scheme with no steps, or with steps that hold no items, also leaves the flag true, so
        // such a save is blocked. For example, one step holding two items that are both disabled
        // is refused.
        if (isAllDisEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u6240\u6709\u4efb\u52a1\u5747\u5df2\u88ab\u7981\u7528\uff0c\u8bf7\u81f3\u5c11\u5f00\u542f\u4e00\u4e2a\u4efb\u52a1\u9879", "InitialSchemeFormPlugin_12", "imsc-imic-platform", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 更新值可用范围校验，如果信息项不满足可见要求的组织需要提示
        boolean isAddNew = this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW);
        boolean useDimension = (boolean) getModel().getValue(USE_DIMENSION);
        boolean isAllUse = (boolean) getModel().getValue("isalluse");
        DynamicObject orgViewType = (DynamicObject) getModel().getValue("orgviewtype");
        // 会导致多选组织失效的的情况
        if (!isAddNew && useDimension && !isAllUse && orgViewType != null) {
            // 获取已经分配的组织
            Object pkValue = getModel().getDataEntity().getPkValue();
            QFilter qFilter = new QFilter("initialscheme", "=", pkValue);
            DynamicObjectCollection assignRecords = QueryServiceHelper.query("imic_assignrecord",
                    "org,org.name", qFilter.toArray());
            if (!assignRecords.isEmpty()) {
                List<Long> assignedOrgIds = new ArrayList<>(10);
                assignRecords.forEach(y -> assignedOrgIds.add(y.getLong("org")));
                // 获取最新的可用组织
                List<Long> viewTypeList = OrgUnitServiceHelper.getAllOrg(orgViewType.getString("fnumber"));
                List<Long> tipList = assignedOrgIds.stream().filter(y -> !viewTypeList.contains(y)).collect(Collectors.toList());
                if (!tipList.isEmpty()) {
                    Map<Long, String> idNameMapping = new HashMap<>(8);
                    // Maps org id to org name from the same assignment rows. A repeated org id
                    // simply overwrites the entry with the same name.
                    assignRecords.forEach(y -> idNameMapping.put(y.getLong("org"), y.getString("org.name")));
                    StringBuilder tips = new StringBuilder();
                    for (Long orgId : tipList) {
                        tips.append(idNameMapping.get(orgId)).append(',');
                    }
                    // tipList is non-empty here, so at least one comma was appended and the last
                    // one can be removed safely.
                    tips.deleteCharAt(tips.lastIndexOf(","));
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u5df2\u5206\u914d\u7ec4\u7ec7[%s]\u4e0d\u7b26\u5408\u6761\u4ef6\uff0c\u8bf7\u5148\u53d6\u6d88\u5206\u914d\u540e\u518d\u4fee\u6539", "InitialSchemeFormPlugin_13", "imsc-imic-platform", new Object[0]), tips));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 启用禁用前校验所选任务项的当前状态
     */
    private boolean enableOperateCheck(boolean isEnable) {
        // Collects 1-based row numbers of selected items whose flag already equals the target
        // state. For example, rows 0 and 2 already enabled during an enable give [1, 3], which
        // Arrays.toString formats into the message. An empty selection returns true.
        int groupIndex = getModel().getEntryCurrentRowIndex("itemgroup");
        int[] itemsEntrySelectRows = getItemsEntrySelectRows();
        List<Integer> showTipRow = new ArrayList<>(10);
        for (int i = 0; i < itemsEntrySelectRows.length; i++) {
            boolean itemEnabled = (boolean) getModel().getValue("itemenabled", itemsEntrySelectRows[i], groupIndex);
            if (isEnable == itemEnabled) {
                showTipRow.add(itemsEntrySelectRows[i] + 1);
            }
        }
        if (showTipRow.isEmpty()) {
            return true;
        }
        String status = isEnable ? ResManager.loadKDString("\u542f\u7528", "InitialSchemeFormPlugin_10", "imsc-imic-platform", new Object[0]) : ResManager.loadKDString("\u7981\u7528", "InitialSchemeFormPlugin_9", "imsc-imic-platform", new Object[0]);
        String tip = String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u5df2\u7ecf\u4e3a%2$s\u72b6\u6001\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", "InitialSchemeFormPlugin_11", "imsc-imic-platform", new Object[0]), Arrays.toString(showTipRow.toArray()), status);
        // Shown with an OK-only box and no callback listener, so no follow-up action is tied to it
        // in confirmCallBack.
        this.getView().showConfirm(tip, MessageBoxOptions.OK);
        return false;
    }

    /**
     * Each branch acts only when the operation succeeded. The item enable and disable operations
     * are followed by setting the itemenabled flag on the selected rows in the model.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();
        if (StringUtils.equals("preview", opKey) && event.getOperationResult().isSuccess()) {
            openGuidePreviewForm();
        } else if (StringUtils.equals("itemenable", opKey) && event.getOperationResult().isSuccess()) {
            setItemsEnable(true);
        } else if (StringUtils.equals("itemdisenable", opKey) && event.getOperationResult().isSuccess()) {
            setItemsEnable(false);
        } else if (StringUtils.equals("save", opKey) && event.getOperationResult().isSuccess()) {
            // After a successful save, the view is switched to view status.
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 设置任务项是否可用
     *
     * @param enable 是否可用
     */
    private void setItemsEnable(boolean enable) {
        // Uses the selection and current step at call time. When called from confirmCallBack after
        // the disable prompt, it relies on the live selection, not on the indexes cached in
        // beforeItemsOpTaskItem.
        int[] itemsEntrySelectRows = getItemsEntrySelectRows();
        int groupIndex = getModel().getEntryCurrentRowIndex("itemgroup");
        for (int itemsEntrySelectRow : itemsEntrySelectRows) {
            getModel().setValue("itemenabled", enable, itemsEntrySelectRow, groupIndex);
        }
    }

    /**
     * 打开【初始化页面】
     */
    private void openGuidePreviewForm() {
        // Opens the preview in a new main tab with the scheme's primary key and a "preview" flag;
        // beforeDoOperation has already confirmed that the scheme is stored.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("imic_initguide_preview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Object pkValue = getModel().getDataEntity().getPkValue();
        showParameter.setCustomParam("initSchemeId", pkValue);
        showParameter.setCustomParam("preview", "preview");
        this.getView().showForm(showParameter);
    }

    /**
     * 删除步骤前判断
     */
    private void beforeDeleteStep(BeforeDoOperationEventArgs args) {
        // Reads the current step row. A row with primary key 0 has not been saved yet, so it
        // cannot have progress records and the delete goes ahead.
        int stepRow = getModel().getEntryCurrentRowIndex("itemgroup");
        DynamicObjectCollection stepEntrys = getModel().getEntryEntity("itemgroup");
        DynamicObject step = stepEntrys.get(stepRow);
        if (step == null || Long.valueOf(0).equals(step.getPkValue())) {
            // 新建的行直接删除
            return;
        }
        DynamicObjectCollection taskEntrys = step.getDynamicObjectCollection("imic_initentry_items");
        // Collects the primary keys of every item in the step and checks imic_progressunit for any
        // record pointing at one of them through initialschemeentryid.detailid.
        List<Object> taskEntryIds = taskEntrys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (!taskEntryIds.isEmpty()) {
            boolean exists = QueryServiceHelper.exists("imic_progressunit", new QFilter("initialschemeentryid.detailid", "in", taskEntryIds).toArray());
            if (exists) {
                args.setCancel(true);
                // The step index is cached as a string because the confirm is asynchronous.
                // confirmCallBack parses it back and deletes that row, then clears the cache
                // whatever the answer.
                this.getView().getPageCache().put(CONFIRM_CACHE_DELETE_STEP, String.valueOf(stepRow));
                String tips = String.format(ResManager.loadKDString("\u201c%s\u201d\u6b65\u9aa4\u4e0b\u5df2\u6709\u4efb\u52a1\u6807\u8bb0\u5b8c\u6210\uff0c\u5220\u9664\u6b65\u9aa4\u9879\u5c06\u5728\u4fdd\u5b58\u65f6\u6e05\u7a7a\u6240\u6709\u76f8\u5173\u4efb\u52a1\u9879\u7684\u5b8c\u6210\u8bb0\u5f55\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\u5220\u9664", "InitialSchemeFormPlugin_3", "imsc-imic-platform", new Object[0]), step.getString("stepname"));
                this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_STEP_DELETE, this));
            }
        }
    }

    /**
     * 删除/禁用任务项的前置判断
     */
    private void beforeItemsOpTaskItem(BeforeDoOperationEventArgs args, boolean isDelete) {
        // Skips unsaved item rows (primary key 0) and rows that return null. If none of the
        // selected items are stored, the operation goes ahead without a query.
        int stepRow = getModel().getEntryCurrentRowIndex("itemgroup");
        int[] selectRows = getItemsEntrySelectRows();
        List<Object> taskEntryIds = new ArrayList<>(8);
        for (int i : selectRows) {
            DynamicObject taskItem = getModel().getEntryRowEntity("imic_initentry_items", i, stepRow);
            if (taskItem == null || taskItem.getPkValue().equals(0L)) {
                continue;
            }
            taskEntryIds.add(taskItem.getPkValue());
        }
        if (taskEntryIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("initialschemeentryid.detailid", "in", taskEntryIds);
        // Loads one progress record per completion, so an item with several records appears
        // several times in the joined name list.
        DynamicObject[] completeRecords = BusinessDataServiceHelper.load("imic_progressunit", "id, initialschemeentryid.itemname", qFilter.toArray());
        if (completeRecords.length > 0) {
            StringBuilder itemsName = new StringBuilder();
            for (DynamicObject recordRow : completeRecords) {
                itemsName.append(recordRow.get("initialschemeentryid.itemname")).append(',');
            }
            itemsName.deleteCharAt(itemsName.lastIndexOf(","));
            args.setCancel(true);
            // The selected indexes are cached as a JSON array, for example "[0,2]", for
            // confirmCallBack to delete later. The disable path also writes this cache, but its
            // callback does not read it.
            this.getView().getPageCache().put(CONFIRM_CACHE_DELETE_TASK, JSON.toJSONString(selectRows));
            String opName = isDelete ? ResManager.loadKDString("\u5220\u9664", "InitialSchemeFormPlugin_8", "imsc-imic-platform", new Object[0]) : ResManager.loadKDString("\u7981\u7528", "InitialSchemeFormPlugin_9", "imsc-imic-platform", new Object[0]);
            String tips = String.format(ResManager.loadKDString("\u201c%1$s\u201d\u4efb\u52a1\u5df2\u7ecf\u6807\u8bb0\u5b8c\u6210\uff0c%2$s\u4efb\u52a1\u9879\u5c06\u5728\u4fdd\u5b58\u65f6\u6e05\u7a7a\u8be5\u4efb\u52a1\u9879\u5b8c\u6210\u8bb0\u5f55\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed%3$s", "InitialSchemeFormPlugin_4", "imsc-imic-platform", new Object[0]), itemsName, opName, opName);
            // The callback id gets the suffix "delete" or "enable". The "enable" suffix is used by
            // the disable path, and its handler calls setItemsEnable(false).
            String opSuffix = isDelete ? "delete" : "enable";
            this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_ITEM_TASK + opSuffix, this));
        }
    }

    /**
     * 获取单据体任务项被选中的行
     */
    private int[] getItemsEntrySelectRows() {
        // Returns the selected row indexes of the task-item grid. Callers pair them with the
        // current step index.
        EntryGrid entryGrid = this.getView().getControl("imic_initentry_items");
        return entryGrid.getSelectRows();
    }

    /**
     * 方案是否启用维度管理、维度发生改变
     */
    private boolean isDmsnChanged() {
        // getFromDatabase is true only for a record loaded from storage, so new schemes skip the
        // comparison and return false.
        boolean isModify = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (isModify) {
            // 只有修改时才看维度改变
            Object pkValue = getModel().getDataEntity().getPkValue();
            // Loads the stored scheme and compares three settings with the form: usedimension,
            // isalluse and, only when dimensions are on and a type is set, the dimension type's
            // primary key.
            DynamicObject initIalScheme = BusinessDataServiceHelper.loadSingle("imic_initialscheme", "id,bizapp,number,name,usedimension,dimensiontype,isalluse,enable", new QFilter[]{new QFilter("id", "=", pkValue)});

            boolean useDimension = (boolean) getModel().getValue(USE_DIMENSION);
            DynamicObject dimensionType = (DynamicObject) getModel().getValue("dimensiontype");
            boolean isAllUse = (boolean) getModel().getValue("isalluse");

            boolean changeUse = useDimension != initIalScheme.getBoolean(USE_DIMENSION);
            boolean changeDimension = false;
            boolean changeAllUse = isAllUse != initIalScheme.getBoolean("isalluse");

            if (useDimension && dimensionType != null) {
                DynamicObject typeDb = (DynamicObject) initIalScheme.get("dimensiontype");
                // A stored null type counts as changed. For example, a stored usedimension of
                // false with the form set to true gives changeUse true, whatever the type.
                changeDimension = typeDb == null || !dimensionType.getPkValue().equals(typeDb.getPkValue());
            }

            boolean isDmsnChanged = changeUse || changeDimension || changeAllUse;
            if (isDmsnChanged) {
                // A change without existing scheme records returns false, so the save continues
                // without a prompt.
                boolean existSchemeRecord = InitIalSchemeHelper.existSchemeRecord(pkValue);
                if (existSchemeRecord) {
                    String showTip = ResManager.loadKDString("\u542f\u7528\u7ef4\u5ea6\u7ba1\u7406\u6216\u4fee\u6539\u7ef4\u5ea6\u7c7b\u578b\u5c06\u91cd\u7f6e\u65b9\u6848\u5b8c\u6210\u8bb0\u5f55\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\u4fdd\u5b58", "InitialSchemeFormPlugin_5", "imsc-imic-platform", new Object[0]);
                    this.getView().showConfirm(showTip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DIMENSION_CHANGED, this));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each branch first checks the callback id. Most also require the Yes result, while the two
     * delete-row branches clear their cache entry even after a No.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (StringUtils.equals(CONFIRM_DIMENSION_CHANGED, callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 保存
            this.getView().invokeOperation("save");
        } else if (StringUtils.equals("deleteConfirm", callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 忽略完成记录、分配记录的引用后删除
            OperateOption option = OperateOption.create();
            // Lists the two entities whose references to the scheme are ignored, so the delete is
            // not blocked by progress or assignment records.
            option.setVariableValue("ignorerefentityids", "imic_progressunit,imic_assignrecord");
            this.getView().invokeOperation("delete", option);
        } else if (StringUtils.equals(CONFIRM_STEP_DELETE, callBackId)) {
            // 删除步骤确认框
            if (e.getResult() == MessageBoxResult.Yes) {
                String cachedDeleteStepStr = this.getPageCache().get(CONFIRM_CACHE_DELETE_STEP);
                // Parses the step index cached by beforeDeleteStep; the cache holds that index
                // whenever this callback id is shown.
                int stepIndex = Integer.parseInt(cachedDeleteStepStr);
                getModel().deleteEntryRow("itemgroup", stepIndex);
            }
            this.getView().getPageCache().put(CONFIRM_CACHE_DELETE_STEP, "");
        } else if (StringUtils.equals(CONFIRM_ITEM_TASK + "delete", callBackId)) {
            // 删除任务项确认框
            if (e.getResult() == MessageBoxResult.Yes) {
                String cachedDeleteTaskStr = this.getPageCache().get(CONFIRM_CACHE_DELETE_TASK);
                // fastjson returns small integers as Integer objects, which the (int) cast unboxes
                // into the index array passed to deleteEntryRows.
                JSONArray taskIndexes = JSON.parseArray(cachedDeleteTaskStr);
                int[] indexes = new int[taskIndexes.size()];
                for (int i = 0; i < taskIndexes.size(); i++) {
                    indexes[i] = (int) taskIndexes.get(i);
                }
                getModel().deleteEntryRows("imic_initentry_items", indexes);
            }
            this.getView().getPageCache().put(CONFIRM_CACHE_DELETE_TASK, "");
        } else if (StringUtils.equals("enable" + CONFIRM_NOT_USE_DIMENSION, callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 启用
            this.getView().invokeOperation("enable");
        } else if (StringUtils.equals("save" + CONFIRM_NOT_USE_DIMENSION, callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 保存
            this.getView().invokeOperation("save", OperateOption.create());
        } else if (StringUtils.equals(CONFIRM_ITEM_TASK + "enable", callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 禁用
            setItemsEnable(false);
        }
    }

    /**
     * Returned data is used only when it is non-null, so closing a child form without a result
     * leaves the fields unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData != null && "pageParamCallBack".equals(actionId)) {
            // Stores the returned page parameters in pageparam without row indexes.
            getModel().setValue(PAGE_PARAM, returnData);
        } else if (StringUtils.equals("dataJudgeBasisCallBack", actionId) && returnData != null) {
            // 返回条件参数
            receiveCondition(returnData.toString());
        }
    }

    /**
     * 界面数据判断基准标识返回业务处理
     */
    private void receiveCondition(String conditionJson) {
        // Stores the full JSON in the hidden tag field and at most its first 2000 characters in
        // the description and basis fields. A 2500-character condition keeps all 2500 in the tag
        // and 2000 in the other two. Blank input changes nothing.
        if (StringUtils.isNotBlank(conditionJson)) {
            // 前端描述临时使用
            int filterDescLimit = 2000;
            String limitString = conditionJson;
            if (conditionJson.length() > filterDescLimit) {
                limitString = conditionJson.substring(0, filterDescLimit);
            }
            // Only the item row index is passed, with no step index.
            int row = getModel().getEntryCurrentRowIndex("imic_initentry_items");
            getModel().setValue("datajudgebasisdesc_tag", conditionJson, row);
            getModel().setValue("datajudgebasisdesc", limitString, row);
            getModel().setValue(JUDGE_BASIS, limitString, row);
        }
    }

    /**
     * 指定表单数据范围
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The picker keeps only main forms, whose masterid is the literal string "null" or a
        // single space. It then removes forms belonging to apps found through the app blacklist
        // keys or the cloud blacklist keys, combined with or.
        if (StringUtils.equals("inititem", evt.getProperty().getName())) {
            // 仅取主表单（masterid为空）
            QFilter[] masterIdFilter = new QFilter[]{new QFilter("masterid", "=", "null").or("masterid", "=", " ")};
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_formmeta", masterIdFilter, null, -1);
            QFilter idFilter = new QFilter("id", "in", ids);
            // 构建开发节点黑名单数据过滤
            QFilter appBlackFilter = null;
            Map<String, String> appBlacklist = RunModeServiceHelper.getAppBlacklist();
            if (!appBlacklist.isEmpty()) {
                appBlackFilter = new QFilter("id", "in", appBlacklist.keySet());
            }
            QFilter cloudBlackFilter = null;
            Map<String, String> cloudBlacklist = RunModeServiceHelper.getCloudBlacklist();
            if (!cloudBlacklist.isEmpty()) {
                cloudBlackFilter = new QFilter("bizcloud", "in", cloudBlacklist.keySet());
            }
            QFilter blackListFilter = appBlackFilter == null ? cloudBlackFilter : appBlackFilter.or(cloudBlackFilter);
            // When both blacklists are empty, no query runs and the app id list is empty; the
            // later queries still run with that empty list.
            List<Object> appBlackListId = blackListFilter == null ? new ArrayList<>() : QueryServiceHelper.queryPrimaryKeys("bos_devportal_bizapp", blackListFilter.toArray(), null, -1);
            QFilter blackIdsFilter = new QFilter("bizappid", "in", appBlackListId);
            List<Object> formmetaId = QueryServiceHelper.queryPrimaryKeys("bos_formmeta", blackIdsFilter.toArray(), null, -1);
            QFilter blackFormIdFilter = new QFilter("id", "not in", formmetaId);
            // The main-form filter replaces the list filter, and the exclusion filter is added to
            // it, so both apply together.
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(idFilter);
            showParameter.getListFilterParameter().getQFilters().add(blackFormIdFilter);
            DynamicObject app = (DynamicObject) getModel().getValue(BIZ_APP);
            // The current app is passed as the tree node so the picker can start from it; without
            // an app this parameter is left unset.
            if (app != null) {
                showParameter.setCustomParam("nodeid", app.getPkValue());
            }
            showParameter.setCustomParam("onlyvisible", Boolean.FALSE);
            showParameter.setCustomParam("onlydeployed", Boolean.FALSE);
            // The lookup is shown with the form-tree list F7 instead of the default list, and the
            // two flags set above are passed to it as false.
            showParameter.setFormId("bos_devp_formtreelistf7");
        }
    }
}
