/*
 * Shows one step of an initialization scheme as a card list, lets the user mark its tasks complete
 * or not complete, and keeps the parent view's progress figures in line. afterCreateNewData builds
 * the card rows from the custom parameters passed by the parent view. It then calls
 * setHasDataVisible, which sets each row's isfinish flag and its data badge (existsData runs a
 * query or a service call). Only after that are the step counts taken. Clicks flow through
 * cellClick or afterDoOperation to switchCompletionStatus, which checks permission and staleness,
 * calls InitMarkServiceImpl, and hands the result to afterMark. Progress lives in the parent page
 * cache under allTaskNum, finishTaskNum and finishMustTaskNum, and is pushed back through the
 * parent's childrefresh operation.
 */
package kd.imsc.imic.formplugin.workbench;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.imic.business.deliveryinitial.InitMarkServiceImpl;
import kd.imsc.imic.common.CommonConst;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.OpenPageUtil;
import kd.imsc.imic.common.pagemodel.ImicInitialscheme;

/**
 * 任务标记完成plugin
 */
public class SchemeTaskItemPlugin extends AbstractFormPlugin implements CellClickListener {

    private static final Log log = LogFactory.getLog(SchemeTaskItemPlugin.class);
    private static final Pattern PATTERN = Pattern.compile("msvc://(\\w+\\.\\w+\\.\\w+\\.\\w+)");

    /**
     * Keys of the map built by countStepCompletion, shared with its callers so that both sides
     * read the same entries.
     */
    private static final String MUST_FINISH_NUM = "must_finish_num";
    private static final String FINISH_NUM = "finish_num";
    private static final String ALL_NUM = "all_num";
    private static final String MUST_ALL_NUM = "must_all_num";
    private static final String CARD_ENTRY = "inititementry_card";
    /**
     * 标记完成功能号
     */
    private static final String MARK_COMPLETE_ID = "3FWRQ6W3J9=V";
    /**
     * 取消标记完成功能号
     */
    private static final String CANCEL_COMPLETE_ID = "3FWRS3L87R36";
    /**
     * Page-cache key that afterMark sets to NO after it deletes cards, and that the default branch
     * of cellClick reads and resets to YES.
     */
    private static final String IS_CLICK = "isClick";
    private static final String YES = "yes";
    private static final String NO = "no";

    /**
     * Hooks this plugin into cell clicks on the card entry, so card, icon and mark-button clicks
     * reach cellClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid execEntryGrid = this.getView().getControl(CARD_ENTRY);
        execEntryGrid.addCellClickListener(this);
    }

    /**
     * 页面初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Copies the task totals from the show parameters into the parent's page cache. Later
        // marks update these cached strings in place, and countAllCompletion and afterMark read
        // them back with Integer.parseInt.
        String allTaskNum = CommonUtil.getStringCustomParamValue(this.getView(), "allTaskNum");
        String finishTaskNum = CommonUtil.getStringCustomParamValue(this.getView(), "finishTaskNum");
        this.getView().getParentView().getPageCache().put("allTaskNum", allTaskNum);
        this.getView().getParentView().getPageCache().put("finishTaskNum", finishTaskNum);
        this.getView().getParentView().getPageCache().put("finishMustTaskNum", CommonUtil.getStringCustomParamValue(this.getView(), "finishMustTaskNum"));

        // 步骤groupbox的文本
        String stepLabelStr = CommonUtil.getStringCustomParamValue(this.getView(), "step_label");

        // 步骤完成的任务数量label文本
        String itemQtyLabelStr = CommonUtil.getStringCustomParamValue(this.getView(), "itemqty_label");

        // 设置上面两个
        Label stepLabel = this.getControl("step_label");
        stepLabel.setText(stepLabelStr);
        Label itemqtyLabel = this.getControl("itemqty_label");
        itemqtyLabel.setText(itemQtyLabelStr);

        // 任务项数据
        JSONArray stepInitEntryList = (JSONArray) this.getView().getFormShowParameter().getCustomParam(CARD_ENTRY);
        // 页面口径
        String defaultCaliber = (String) this.getView().getFormShowParameter().getCustomParam("defaultcaliber");
        // 设置页面口径
        this.getModel().setValue("defaultcaliber", defaultCaliber);
        // 加载初始化任务项卡片
        if (!CommonUtil.isNull(stepInitEntryList)) {
            // Clears any existing rows first, so that reopening the view never appends cards
            // twice.
            DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity(CARD_ENTRY);
            itemEntryColl.clear(); // 清空一下

            // The seq value is 1-based while card-entry row indexes are 0-based, which is why
            // setLabelName receives subEntryRow - 1.
            int subEntryRow = 1;
            CardEntry cardEntry = this.getView().getControl(CARD_ENTRY);
            for (Object jsonObj : stepInitEntryList) {
                JSONObject stepInitEntry = (JSONObject) jsonObj;
                DynamicObject itemEntryDynObj = itemEntryColl.addNew();
                itemEntryDynObj.set("seq", subEntryRow);
                // The title label is set through per-row custom properties rather than a model
                // field; the configuration description becomes its tooltip when it is not empty.
                this.setLabelName(cardEntry, "itemname_card", stepInitEntry.getString(ImicInitialscheme.EF_initentry_itemname), stepInitEntry.getString(ImicInitialscheme.EF_initentry_initconfigdescription),
                        subEntryRow - 1);
                itemEntryDynObj.set("mustset", stepInitEntry.getBoolean(ImicInitialscheme.EF_initentry_initconfigmustset));
                itemEntryDynObj.set("communityurl", stepInitEntry.getString(ImicInitialscheme.EF_initentry_url));
                // initentrytaskid is the id that getItemIdList later sends to the mark service,
                // and that setHasDataVisible matches against progressEntryIdSet.
                itemEntryDynObj.set("initentrytaskid", stepInitEntry.getLong(ImicInitialscheme.EF_initentry_items_id));
                itemEntryDynObj.set("inititemnum", stepInitEntry.getString(ImicInitialscheme.EF_inititem_number));
                itemEntryDynObj.set("pageparam", stepInitEntry.getString(ImicInitialscheme.EF_initentry_pageparam));

                ++subEntryRow;
            }
            // 设置有无数据及完成状态的样式
            setHasDataVisible(stepInitEntryList);

            HashMap<String, Integer> map = this.countStepCompletion();
            // When the caliber is "B", the background colour reflects only the must-do tasks; any
            // other value uses all tasks. For example, with 5 tasks, 2 of them must-do and 1 of
            // those finished, "B" passes 1 of 2.
            int allNum = "B".equals(defaultCaliber) ? map.get(MUST_ALL_NUM) : map.get(ALL_NUM);
            int finishNum = "B".equals(defaultCaliber) ? map.get(MUST_FINISH_NUM) : map.get(FINISH_NUM);

            this.setFlexBgColor(finishNum, allNum);

        }
    }

    /**
     * Shows the mark-all and cancel-all labels only when there are cards, and picks which one from
     * the isFinish show parameter. It then makes this view's container visible in the parent view.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isVisible = this.getView().getModel().getEntryRowCount(CARD_ENTRY) > 0;
        this.getView().setVisible(isVisible, new String[] { "allcancel_label", "allfinish_label" });
        boolean isFinish = CommonUtil.getBooleanCustomParamValue(this.getView(), "isFinish");
        this.getView().setVisible(isFinish && isVisible, new String[] { "allcancel_label" });
        this.getView().setVisible(!isFinish && isVisible, new String[] { "allfinish_label" });

        // 在父页面显示本页面所在的容器
        String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
        this.getView().getParentView().setVisible(Boolean.TRUE, targetKey);
        // Sends the pending visibility change to the parent view's client, since it was made
        // through another view's object.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Both bulk operations pass row -1, which tells switchCompletionStatus to collect every
     * eligible row itself.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case "allcancel":
                this.switchCompletionStatus(false, -1);
                break;
            case "allfinish":
                this.switchCompletionStatus(true, -1);
                break;
            default:
                break;
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        String key = evt.getFieldKey();
        int row = evt.getRow();
        switch (key) {
            // Opens the row's community URL. The icon is shown only when the URL is not blank (see
            // setHasDataVisible).
            case "url_icon_card": // 文档点击事件
                openCommunityDoc(row);
                break;
            case "markcompleted": // 标记完成
                switchCompletionStatus(true, row);
                break;
            case "markuncompleted": // 取消标记
                switchCompletionStatus(false, row);
                break;
            // A click on the card body opens the task's form. The one exception is the first click
            // after afterMark has deleted cards (isClick is NO): that click is consumed and the
            // flag is reset to YES. A blank isClick, as on first open, also falls through to
            // openInitItemForm.
            default: { // 任务卡片点击单行进入详细页面
                String isClick = this.getView().getPageCache().get(IS_CLICK);
                if (!StringUtils.isBlank(isClick) && !"yes".equals(isClick)) {
                    this.getView().getPageCache().put(IS_CLICK, YES);
                    break;
                }
                openInitItemForm(row);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }

    /**
     * 跳转到社区
     *
     * @param row
     */
    private void openCommunityDoc(int row) {
        // Does nothing when the row has no URL, so blank entries never open an empty address.
        String actualUrl = (String) this.getModel().getValue("communityurl", row);
        if (StringUtils.isNotBlank(actualUrl)) {
            this.getView().openUrl(actualUrl);
        }
    }

    /**
     * 打开任务项单据
     *
     * @param row
     */
    private void openInitItemForm(int row) {
        // inititemnum holds the form number to open; rows without it ignore the click.
        String formNumber = (String) this.getModel().getValue("inititemnum", row);
        if (StringUtils.isNotBlank(formNumber)) {
            String pageParamStr = (String) this.getModel().getValue("pageparam", row);
            Map<String, Object> map = new HashMap<>(8);
            Map<String, Object> customParams = new HashMap<>(2);
            if (!StringUtils.isBlank(pageParamStr)) {
                // pageparam is a JSON object. Its paramsentry field is itself a JSON string, so it
                // is parsed a second time and merged into the custom params. caption, when
                // present, then overrides any caption that came from paramsentry.
                Map<String, Object> pageParam = SerializationUtils.fromJsonString(pageParamStr, Map.class);
                String paramsentry = (String) pageParam.get("paramsentry");
                if (!StringUtils.isBlank(paramsentry)) {
                    Map<String, Object> formParams = SerializationUtils.fromJsonString(paramsentry, Map.class);
                    customParams.putAll(formParams);
                }
                String caption = (String) pageParam.get("caption");
                if (StringUtils.isNotBlank(caption)) {
                    customParams.put("caption", caption);
                }
                // filtercondition, parametertype and opentype are copied even when absent in
                // pageparam, in which case null values are stored.
                customParams.put("filtercondition", pageParam.get("filtercondition"));

                map.put("parametertype", pageParam.get("parametertype"));
                map.put("opentype", pageParam.get("opentype"));
            }
            String orgId = CommonUtil.getStringCustomParamValue(this.getView(), "orgid");
            if (StringUtils.isNotBlank(orgId)) {
                // Passes the current org under the dimension key, so that the opened form can
                // scope its data to that org.
                customParams.put("imicdimension_bos_org", orgId);
            }
            map.put("parameter", customParams);
            map.put("view", this.getView());
            map.put("formnumber", formNumber);
            // OpenPageUtil receives the form number, the current view and the built parameters
            // through this map, and opens the page under this view's app id.
            OpenPageUtil.openConfigPage(this.getView().getFormShowParameter().getAppId(), map);
        }
    }

    /**
     * 切换任务子项的完成状态，true:完成，false:取消完成。
     *
     * @param isComplete 任务子项的完成状态
     * @param row        <h2>所点击的行号，当全部取消或标记完成时为-1</h2>
     */
    private void switchCompletionStatus(boolean isComplete, int row) {
        // 判断是否有标记完成/取消标记权限
        boolean havePermission = this.checkPermission(isComplete);
        // Permission is checked before anything else; without it the user sees an error and no
        // data or staleness check runs.
        if (!havePermission) {
            String msg = isComplete ? ResManager.loadKDString("该用户无“标记完成”权限。", "SchemeTaskItemPlugin_3",
                    "imsc-imic-platform", new Object[0])
                    : ResManager.loadKDString("该用户无“取消标记”权限。", "SchemeTaskItemPlugin_4",
                    "imsc-imic-platform", new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }

        // 当方案的修改时间与当前方案的修改时间不一致，说明发生了更改
        boolean isModified = this.checkModify();
        // Stops the mark when the scheme was saved after this view opened, because the rows and
        // item ids shown here may no longer match the stored scheme.
        if (isModified) {
            this.getView().showTipNotification(ResManager.loadKDString("初始化方案已发生更改，请退出重新加载。",
                    "SchemeTaskItemPlugin_5", "imsc-imic-platform", new Object[0]));
            return;
        }

        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("initialscheme");

        // A single click marks just that row. For row -1 (a bulk operation), only rows whose
        // isfinish differs from the target state are gathered.
        int[] selectRows = new int[] { row };

        // 当row为默认值-1时，说明点了全部完成或全部取消按钮
        if (row == -1) {
            // 获取目前所有满足标记条件的行号
            selectRows = this.getSelectRow(isComplete);
        }
        // Drops rows already in the target state. A click on a row that is already complete
        // therefore sends an empty id list to markComplete.
        List<Long> itemEntryIdList = this.getItemIdList(selectRows, isComplete);

        // 判断application是否使用了组织维度
        boolean isOrgDimension = (Boolean) this.getView().getFormShowParameter().getCustomParam("usedimension");
        // The dimension id passed to the mark service is the org id when the org dimension is
        // used, and otherwise the business app value.
        String dimensionId;
        if (isOrgDimension) {
            dimensionId = this.getView().getFormShowParameter().getCustomParam("orgid").toString();
        } else {
            dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("bizapp");
        }

        // 开始标记
        InitMarkServiceImpl initMarkService = new InitMarkServiceImpl();
        JSONObject result;
        // Marking complete also records the current user and time; cancelling passes only the
        // scheme, the ids and the dimension.
        if (isComplete) {
            // 点击标记完成
            result = initMarkService.markComplete(schemeId, itemEntryIdList, isOrgDimension, dimensionId,
                    UserServiceHelper.getCurrentUserId(), new Date());
        } else {
            // 点击取消完成
            result = initMarkService.markUnComplete(schemeId, itemEntryIdList, dimensionId);
        }

        // The UI is updated from the service result, not from selectRows alone, so a failed mark
        // leaves cards and counters untouched.
        afterMark(result, isComplete, selectRows);
    }

    /**
     * 返回目前所有满足条件（当前为标记完成的任务子项，则筛选未完成的任务子项）的行号
     *
     * @param isComplete 完成状态，true：已完成，false：未完成
     * @return 返回行号列表
     */
    private int[] getSelectRow(boolean isComplete) {
        List<Integer> rowList = new ArrayList<>(8);
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity(CARD_ENTRY);
        // A null entry collection yields an empty array, so a bulk mark then sends an empty id
        // list.
        if (itemEntryColl == null) {
            return new int[0];
        }

        for (int i = 0; i < itemEntryColl.size(); i++) {
            DynamicObject item = itemEntryColl.get(i);
            // Keeps the rows that are not yet in the requested state. For example, for mark-all
            // over flags [true, false, false], the result is rows 1 and 2.
            if (isComplete != item.getBoolean("isfinish")) {
                rowList.add(i);
            }
        }

        int[] selectRows = new int[rowList.size()];
        for (int i = 0; i < rowList.size(); i++) {
            selectRows[i] = rowList.get(i);
        }
        return selectRows;
    }

    /**
     * <h2> 根据标记结果相应更新界面 </h2>
     * <p> 如果标记成功，更改卡片完成/取消完成样式、进度groupbox、任务该步进度，侦测目前的完成状况，</p>
     * <p> 并发起对父页面更新任务进度的请求。如果点击器为本步骤label控件，</p>
     * <p> 则进行移出卡片容器的操作。一切操作结束后，显示消息提示。</p>
     *
     * @param result     标记结果
     * @param isComplete 任务完成状态，true:标记完成，false：取消标记
     * @param selectRows 要标记的行
     */
    private void afterMark(JSONObject result, boolean isComplete, int[] selectRows) {
        // 标记（取消标记）成功
        boolean flag = result.getBoolean("flag");
        // flag is read as a primitive boolean from the result JSON.
        if (flag) {
            // param_clicklabel tells which parent label opened this view. With "all_label", cards
            // stay and their state is restyled in place. With "unfinish_label" or "finish_label",
            // marked cards are removed further down.
            String clicklabel = CommonUtil.getStringCustomParamValue(this.getView(), "param_clicklabel");
            // 卡片式容器的数据实体
            DynamicObjectCollection itemEntryCard = this.getModel().getEntryEntity(CARD_ENTRY);
            // 步骤内必做任务完成数
            int finishMustCount = Integer.parseInt(this.getView().getParentView().getPageCache().get("finishMustTaskNum"));
            // 卡片式容器
            CardEntry cardEntry = this.getView().getControl(CARD_ENTRY);
            // 标记完成或取消后的数据，甚至需要从卡片容器中移出
            for (int selectRow : selectRows) {
                // selectRows are read before any deletion, so the indexes still match the entry
                // collection.
                DynamicObject card = itemEntryCard.get(selectRow);
                if ("all_label".equals(clicklabel)) {
                    // 更改“已完成”字段
                    card.set("isfinish", isComplete);
                    // 完成样式
                    cardEntry.setChildVisible(isComplete, selectRow, new String[] { "finish_card" });
                    cardEntry.setChildVisible(!isComplete, selectRow, new String[] { "unfinish_card" });
                    // 标记完成按钮
                    cardEntry.setChildVisible(!isComplete, selectRow, new String[] { "markcompleted" });
                    cardEntry.setChildVisible(isComplete, selectRow, new String[] { "markuncompleted" });
                }
                // 更新步骤内必要任务完成数
                if (card.getBoolean("mustset")) {
                    // Adjusts the cached must-do finished count by one per selected must-do row.
                    // For example, with a cache of 3 and two must-do rows marked complete, the new
                    // value is 5.
                    if (isComplete) {
                        ++finishMustCount;
                    } else {
                        --finishMustCount;
                    }
                }
            }
            this.getView().getParentView().getPageCache().put("finishMustTaskNum", String.valueOf(finishMustCount));
            // 更改本步骤完成情况
            Label itemqtyLabel = this.getControl("itemqty_label");
            // 侦测完成情况
            HashMap<String, Integer> map = this.countStepCompletion();
            // Counts are taken from the current entry rows before any removal, and isfinish has
            // been updated above only under all_label.
            int mustFinishNum = map.get(MUST_FINISH_NUM);
            int mustAllNum = map.get(MUST_ALL_NUM);
            int allNum = map.get(ALL_NUM);
            int finishNum = map.get(FINISH_NUM);
            // 更改标记按钮
            boolean isFinish = allNum == finishNum;
            this.getView().setVisible(isFinish, "allcancel_label");
            this.getView().setVisible(!isFinish, "allfinish_label");
            String caliber = (String) this.getModel().getValue("defaultcaliber");
            // Builds the progress text, such as "(2/5)", from the must-do counts when the caliber
            // is "B" and from all counts otherwise, matching the background colour.
            StringBuilder stepLabel = new StringBuilder("(");
            if ("B".equals(caliber)) {
                this.setFlexBgColor(mustFinishNum, mustAllNum);
                stepLabel.append(mustFinishNum).append('/').append(mustAllNum).append(')');
            } else {
                this.setFlexBgColor(finishNum, allNum);
                stepLabel.append(finishNum).append('/').append(allNum).append(')');
            }
            itemqtyLabel.setText(stepLabel.toString());
            // 更新任务的完成状态
            HashMap<String, Integer> taskMap = this.countAllCompletion(selectRows.length, isComplete);
            // Scheme-wide totals are updated by the number of selected rows, with the total
            // unchanged. For example, 4 finished of 10 plus 2 marked complete gives 6 of 10.
            int allTaskNum = taskMap.get("allTaskNum");
            int finishTaskNum = taskMap.get("finishTaskNum");
            // 对父页面更新数据
            this.childRefreshFather(finishTaskNum, allTaskNum, finishMustCount);

            // 只在点击本步骤标记的时候，进行移出卡片容器的操作
            if ("unfinish_label".equals(clicklabel) || "finish_label".equals(clicklabel)) {
                // 移出卡片容器
                this.getView().getModel().deleteEntryRows(CARD_ENTRY, selectRows);
                // Setting isClick to NO makes cellClick swallow the next card-body click.
                this.getView().getPageCache().put(IS_CLICK, NO);

                // 若卡片容器为空，则隐藏卡片容器
                if (this.getView().getModel().getEntryRowCount(CARD_ENTRY) == 0) {
                    // On an unfinished list, the remaining count is the unfinished tasks; on a
                    // finished list, it is the finished ones. For example, 10 total and 6 finished
                    // gives 4 for unfinish_label and 6 for finish_label. The anchor control in the
                    // parent is shown only while that count is positive.
                    int count = "unfinish_label".equals(clicklabel) ? allTaskNum - finishTaskNum : finishTaskNum;
                    this.getView().getParentView().setVisible(count > 0, "anchorcontrolap");

                    // 卡片式容器列表为空时隐藏容器
                    String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
                    // Hides this view's own container in the parent once no cards remain, and
                    // sends the change to the parent's client.
                    this.getView().getParentView().setVisible(Boolean.FALSE, targetKey);
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }

            String tip = isComplete
                    ? ResManager.loadKDString("标记成功。", "SchemeTaskItemPlugin_0", "imsc-imic-platform", new Object[0])
                    : ResManager.loadKDString("取消标记成功。", "SchemeTaskItemPlugin_1", "imsc-imic-platform",
                    new Object[0]);
            this.getView().showSuccessNotification(tip);

        } else { // 标记失败
            // The service's errorMsg is inserted into the localized message at %s.
            String tip = String.format(ResManager.loadKDString("标记失败，%s请刷新界面重试", "SchemeTaskItemPlugin_2",
                    "imsc-imic-platform", new Object[0]), result.getString("errorMsg"));
            this.getView().showErrorNotification(tip);
        }
    }

    /**
     * 当方案的修改时间与当前方案的修改时间不一致，说明方案发生了更改
     *
     * @return 是否发生更改
     */
    private boolean checkModify() {
        // firstmodifytime is the scheme's modify time captured when this view was opened. The
        // scheme is reloaded here to compare against the stored value.
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("initialscheme");
        // 首次打开时的方案修改时间
        String firstModifyTime = CommonUtil.getStringCustomParamValue(this.getView(), "firstmodifytime");
        // 重新查询方案
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "imic_initialscheme");
        // 当前方案的修改时间
        String modifyTime = scheme.getString("modifytime");
        // The times are compared as strings, so any difference in the stored value counts as a
        // change.
        return !modifyTime.equals(firstModifyTime);
    }

    /**
     * 动作：对父页面刷新任务的完成进度
     *
     * @param finishNum      已完成的任务数
     * @param allNum         总任务数
     * @param finishMustCount 步骤内已完成的必要任务数
     */
    private void childRefreshFather(int finishNum, int allNum, int finishMustCount) {
        // The counts go through BigDecimal only to be written as strings; the operation option
        // carries all values as text.
        BigDecimal total = new BigDecimal(allNum);
        BigDecimal complete = new BigDecimal(finishNum);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("finishTaskNum", complete.toString());
        operateOption.setVariableValue("allTaskNum", total.toString());
        operateOption.setVariableValue("finishMustTaskNum", String.valueOf(finishMustCount));
        operateOption.setVariableValue("allMustTaskNum", CommonUtil.getStringCustomParamValue(this.getView(), "allMustTaskNum"));
        operateOption.setVariableValue("defaultcaliber", CommonUtil.getStringCustomParamValue(this.getView(), "defaultcaliber"));
        // Identifies the scheme to the parent by id and number, together with the step's progress
        // figures.
        operateOption.setVariableValue("id", this.getView().getFormShowParameter().getCustomParam("initialscheme").toString());
        operateOption.setVariableValue("number", CommonUtil.getStringCustomParamValue(this.getView(), "number"));
        IFormView parentView = this.getView().getParentView();
        // Runs the parent's childrefresh operation with these variables. sendFormAction then
        // flushes the parent's resulting changes to its client.
        parentView.invokeOperation("childrefresh", operateOption);
        this.getView().sendFormAction(parentView);
    }

    /**
     * 返回所有要进行标记（取消标记）的任务子项的id列表
     *
     * @param selectRows 要进行标记 (取消标记) 的行号
     * @return 任务子项id列表
     */
    private List<Long> getItemIdList(int[] selectRows, boolean isComplete) {
        DynamicObjectCollection cardEntryEntities = this.getModel().getEntryEntity(CARD_ENTRY);
        // 任务子项id列表
        List<Long> itemEntryIdList = new ArrayList<>(8);
        for (int selectRow : selectRows) {
            // Only rows whose isfinish differs from the target state contribute their
            // initentrytaskid, so the list may be shorter than selectRows or empty.
            if (cardEntryEntities.get(selectRow).getBoolean("isfinish") != isComplete) {
                itemEntryIdList.add(cardEntryEntities.get(selectRow).getLong("initentrytaskid"));
            }
        }
        return itemEntryIdList;
    }

    /**
     * 判断用户是否有标记完成或取消标记权限
     *
     * @param isComplete 目前需要的权限（标记完成/取消标记）
     * @return 是否有权限，有true，没有false
     */
    private boolean checkPermission(boolean isComplete) {
        long userId = UserServiceHelper.getCurrentUserId();
        // These values come from the show parameters set by the parent; orgid is needed only on
        // the org-dimension path.
        long orgId = CommonUtil.getLongCustomParamValue(this.getView(), "orgid"); // 当前登录者轻应用的组织id
        boolean isOrgDimension = CommonUtil.getBooleanCustomParamValue(this.getView(), "usedimension"); // 标识为使用组织维度
        String bizAppNum = CommonUtil.getStringCustomParamValue(this.getView(), ImicInitialscheme.F_bizapp_number); // 业务应用
        String initGuide = CommonUtil.getStringCustomParamValue(this.getView(), "initguide"); // 初始化导航单据
        String permissionId = isComplete ? MARK_COMPLETE_ID : CANCEL_COMPLETE_ID; // 需要的功能号
        // Falls back to imic_initguide when no guide form is passed, so the permission check
        // always has a form to test against.
        if (StringUtils.isBlank(initGuide)) {
            initGuide = "imic_initguide";
        }
        // 维度为组织维度，走如下通道检验权限
        if (isOrgDimension) {
            // Under the org dimension, permission is checked for the given org and app; an int
            // result of 1 means allowed.
            int result =  PermissionServiceHelper.checkPermission(userId, "bos_org", orgId, bizAppNum, initGuide, permissionId);
            return result == 1;
        } else { // 业务采用单据动态标识，走如下通道检验权限
            // Without the org dimension, permission is checked against the business app alone and
            // returns a boolean.
            return PermissionServiceHelper.checkPermission(userId, bizAppNum, initGuide, permissionId);
        }
    }

    /**
     * 设置进度 gourpbox 的背景颜色
     *
     * @param finishNum 已完成的数量
     * @param allNum    本步骤任务子项总数量
     */
    private void setFlexBgColor(int finishNum, int allNum) {
        // Full completion is tested first, so 0 of 0 counts as complete (green). 0 of 5 gives
        // gray, and 2 of 5 gives blue.
        Map<String, Object> styleMap = new HashMap<>(2);
        if (finishNum == allNum) { // 全完成
            // 背景颜色为绿色
            styleMap.put("bc", CommonConst.LIGHT_GREEN);
        } else if (finishNum == 0) { // 未开始
            styleMap.put("bc", CommonConst.LIGHT_GRAY);
        } else { // 进行中
            // 背景颜色为蓝色
            styleMap.put("bc", CommonConst.LIGHT_BLUE);
        }
        // Restyles the control keyed imic_schemetaskitem through a metadata update of its bc
        // (background colour) property.
        this.getView().updateControlMetadata("imic_schemetaskitem", styleMap);
    }


    /**
     * 侦测关于方案本步骤完成的情况，包括：必要任务完成数量，必要任务总数量，任务完成总数量，任务总数量。
     *
     * @return 一个持有完成情况的 HashMap，finish_num：已完成任务数，
     * all_num：任务总数，must_finish_num：已完成必要任务数，must_all_num：必要任务总数
     */
    private HashMap<String, Integer> countStepCompletion() {
        HashMap<String, Integer> map = new HashMap<>(2);
        // 已完成的任务数
        int finishNum = 0;
        // 任务总数
        int allNum = 0;
        // 必要任务总数
        int mustAllNum = 0;
        // 已完成必要任务数
        int mustFinishNum = 0;
        // 侦测各个标记是否打钩,给记录赋值
        DynamicObjectCollection itemEntryCard = this.getModel().getEntryEntity(CARD_ENTRY);
        // 任务实体
        for (DynamicObject card : itemEntryCard) {
            // Each card adds to the total; must-do cards also add to the must-do totals. For
            // example, flags (finished, must) of (t,t), (f,t), (t,f) give all 3, finished 2, must
            // 2, must finished 1.
            ++allNum;
            if (card.getBoolean("isfinish")) {
                ++finishNum;
            }
            if (card.getBoolean("mustset")) {
                ++mustAllNum;
                if (card.getBoolean("isfinish")) {
                    ++mustFinishNum;
                }
            }
        }
        map.put(FINISH_NUM, finishNum);
        map.put(ALL_NUM, allNum);
        map.put(MUST_ALL_NUM, mustAllNum);
        map.put(MUST_FINISH_NUM, mustFinishNum);
        return map;
    }

    /**
     * countAllCompletion 侦测方案任务完成的情况，包括已完成任务数量，任务总数
     *
     * @param variableNum 与0的差值，即相差多少个任务
     * @param isComplete  点击完成还是取消完成，点击完成为true
     * @return 侦测结果
     */
    private HashMap<String, Integer> countAllCompletion(int variableNum, boolean isComplete) {
        HashMap<String, Integer> map = new HashMap<>(2);
        // 获得关于任务完成详情的标签字符，并获得具体任务数量数值
        int allTaskNum = Integer.parseInt(this.getView().getParentView().getPageCache().get("allTaskNum"));
        int finishTaskNum = Integer.parseInt(this.getView().getParentView().getPageCache().get("finishTaskNum"));
        finishTaskNum = isComplete ? finishTaskNum + variableNum : finishTaskNum - variableNum;
        // Writes the new finished count back, so successive marks accumulate from the latest
        // value.
        this.getView().getParentView().getPageCache().put("finishTaskNum", String.valueOf(finishTaskNum));
        map.put("finishTaskNum", finishTaskNum);
        map.put("allTaskNum", allTaskNum);
        return map;
    }

    /**
     * 为卡片式控件中每个任务项设置“有无单据”标签的可见
     *
     * @param stepInitEntryList 当前步骤的所有任务项
     */
    private void setHasDataVisible(JSONArray stepInitEntryList) {
        // Rows are walked in the same order as the JSON list. This relies on afterCreateNewData
        // having added exactly one entry row per list element.
        int subEntryRow = 0;
        List<Long> progressEntryIdList = CommonUtil.getListCustomParamValue(this.getView(), "progressEntryIdSet");
        DynamicObjectCollection itemEntryCard = this.getModel().getEntryEntity(CARD_ENTRY);

        for (Object jsonObj : stepInitEntryList) {
            JSONObject stepInitEntry = (JSONObject) jsonObj;

            String queryEntity = "";
            // Querying defaults to on; a datajudgebasis JSON can turn it off with
            // isqueryinititemhasdata set to false.
            boolean isQueryHasData = true;

            // 初始化单据，表单插件点击可直接在该单据上编辑数据，不需要配置查询方式
            String modelType = stepInitEntry.getString(ImicInitialscheme.EF_inititem_modeltype);
            // For bill and base form models, the item number itself is the entity to query; a
            // queryentity from the datajudgebasis JSON overrides it.
            if (StringUtils.equals("BillFormModel", modelType) || StringUtils.equals("BaseFormModel", modelType)) {
                queryEntity = stepInitEntry.getString(ImicInitialscheme.EF_inititem_number);
            }

            // 如有查询依据，则优先以查询依据配置为准
            String dataJudgeBasis = stepInitEntry.getString(ImicInitialscheme.EF_initentry_datajudgebasisdesc_tag);
            if (StringUtils.isNotBlank(dataJudgeBasis)) {
                JSONObject paramJson = JSON.parseObject(dataJudgeBasis);
                Boolean isQueryHasDataJson = paramJson.getBoolean("isqueryinititemhasdata");
                isQueryHasData = isQueryHasDataJson == null || isQueryHasDataJson;

                String queryEntityJson = paramJson.getString("queryentity");// 查询单据
                if (StringUtils.isNotBlank(queryEntityJson)) {
                    queryEntity = queryEntityJson;
                }
            }

            boolean exists = false;

            CardEntry cardEntry = this.getView().getControl(CARD_ENTRY);
            // A query runs only when there is an entity and querying is allowed; otherwise the row
            // shows the no-data badge.
            if (!StringUtils.isBlank(queryEntity) && isQueryHasData) {
                exists = existsData(stepInitEntry);
            }
            // Exactly one of the two badges is visible per row.
            if (!exists) {
                cardEntry.setChildVisible(Boolean.TRUE, subEntryRow, "notdata_card");
                cardEntry.setChildVisible(Boolean.FALSE, subEntryRow, "hasdata_card");
            } else {
                cardEntry.setChildVisible(Boolean.FALSE, subEntryRow, "notdata_card");
                cardEntry.setChildVisible(Boolean.TRUE, subEntryRow, "hasdata_card");
            }
            // 发现已经被标记完成的任务项，需要进行样式与状态的初始化
            boolean isFinish = false;
            // A row counts as finished when its item id appears in progressEntryIdSet; with no
            // set, every row is unfinished.
            if (!CommonUtil.isNull(progressEntryIdList)) {
                isFinish = progressEntryIdList.contains(stepInitEntry.getLong(ImicInitialscheme.EF_initentry_items_id));
            }
            boolean haveUrl = StringUtils.isNotBlank(stepInitEntry.getString(ImicInitialscheme.EF_initentry_url));
            cardEntry.setChildVisible(isFinish, subEntryRow, new String[] { "finish_card" });
            cardEntry.setChildVisible(!isFinish, subEntryRow, new String[] { "unfinish_card" });
            // 标记完成按钮
            cardEntry.setChildVisible(!isFinish, subEntryRow, new String[] { "markcompleted" });
            cardEntry.setChildVisible(isFinish, subEntryRow, new String[] { "markuncompleted" });
            // 同步实体的isfinish字段
            itemEntryCard.get(subEntryRow).set("isfinish", isFinish);

            // 向社区跳转的部分
            cardEntry.setChildVisible(haveUrl, subEntryRow, new String[] { "url_icon_card" });
            subEntryRow++;

        }
    }

    /**
     * 判断是否有数据
     *
     * @param stepInitEntry 任务项的定义
     * @return 是否有数据 true/false
     */
    private boolean existsData(JSONObject stepInitEntry) {
        // The defaults mean that with no datajudgebasis there is no org binding, no extra filter
        // and no control-strategy filter.
        String queryEntity = "";
        // IMICDIMENSION_BOS_ORG
        String queryBoundField = "";
        // FilterCondition 本地化定义（json）
        String filterCon = "";
        boolean isQueryCtrlstrtg = false;

        //是否个性化配置
        Boolean customizeConfig = null;
        String interfaceConfig = "";

        // 初始化单据，表单插件点击可直接在该单据上编辑数据，不需要配置查询方式
        String modelType = stepInitEntry.getString(ImicInitialscheme.EF_inititem_modeltype);
        // Resolves the entity to query the same way setHasDataVisible does, so both agree on
        // whether a query runs.
        if (StringUtils.equals("BillFormModel", modelType) || StringUtils.equals("BaseFormModel", modelType)) {
            queryEntity = stepInitEntry.getString(ImicInitialscheme.EF_inititem_number);
        }

        // 如有查询依据，则优先以查询依据配置为准
        String dataJudgeBasis = stepInitEntry.getString(ImicInitialscheme.EF_initentry_datajudgebasisdesc_tag);
        if (StringUtils.isNotBlank(dataJudgeBasis)) {
            JSONObject paramJson = JSON.parseObject(dataJudgeBasis);
            String queryEntityJson = paramJson.getString("queryentity");// 查询单据
            if (StringUtils.isNotBlank(queryEntityJson)) {
                queryEntity = queryEntityJson;
            }

            // customizeconfig set to true switches the check to a service call described by
            // interfaceconfig.
            customizeConfig = paramJson.getBoolean("customizeconfig");// 是否个性化配置
            interfaceConfig = paramJson.getString("interfaceconfig");// 接口路径

            Boolean isQueryCtrlstrtgJson = paramJson.getBoolean("isbdctrlstrtgqueryhasdata");
            // The control-strategy flag is on only when it is explicitly true; null or false leave
            // it off.
            isQueryCtrlstrtg = isQueryCtrlstrtgJson != null && isQueryCtrlstrtgJson;

            queryBoundField = paramJson.getString("queryboundfield"); // 相应查询单据的组织绑定字段
            filterCon = paramJson.getString("filtercondition");// 筛选条件
        }

        // The form number is mapped to its entity type through the form config, and queryEntity
        // becomes that entity's name. The name is what the query and the service receive.
        String realEntityId = FormMetadataCache.getFormConfig(queryEntity).getEntityTypeId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(realEntityId);
        queryEntity = entityType.getName();
        // An entity type with a blank alias is reported as having no data, without any query.
        if (StringUtils.isBlank(entityType.getAlias())) {
            return false;
        }
        List<QFilter> qFilterList = new ArrayList<>();

        boolean exists = false;
        long orgId = CommonUtil.getLongCustomParamValue(this.getView(), "orgid");
        // 判断是否配置了「个性化配置」，如果有，直接调微服务
        if (Boolean.TRUE.equals(customizeConfig)) {
            // If interfaceconfig does not match PATTERN, no call is made and the result stays
            // false.
            Matcher matcher = PATTERN.matcher(interfaceConfig);
            if (matcher.find()) {
                String[] parts = matcher.group(1).split("\\.");
                String cloudId = parts[0];
                String appId = parts[1];
                String serverName = parts[2];
                String method = parts[3];
                try {
                    // The service receives the entity name and org id and must return a boolean.
                    // Any exception is logged and treated as no data.
                    exists = (boolean) DispatchServiceHelper.invokeBizService(cloudId, appId, serverName, method,
                            new Object[] { queryEntity, orgId });
                } catch (Exception ex) {
                    log.error("通过微服务查询是否有数据出错" + ex.getMessage(), ex);
                    return false;
                }
            }
        } else {
            // 没有「个性化配置」按原来的方式处理
            if (StringUtils.isNotBlank(orgId)) {
                // 判断基础资料是否打开使用组织管控
                if (isQueryCtrlstrtg) {
                    qFilterList.add(BaseDataServiceHelper.getBaseDataFilter(queryEntity, orgId));
                } else if (StringUtils.isNotBlank(queryBoundField)) {
                    qFilterList.add(new QFilter(queryBoundField, "=", orgId));
                }
            }

            FilterCondition filterCondition = null;
            if (StringUtils.isNotBlank(filterCon)) {
                // The optional filtercondition JSON is turned into a FilterCondition and built
                // against the entity type. The resulting QFilter is combined with the org filter.
                filterCondition = SerializationUtils.fromJsonString(filterCon, FilterCondition.class);
            }
            if (filterCondition != null) {
                FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
                filterBuilder.buildFilter();
                qFilterList.add(filterBuilder.getQFilter());
            }

            // With an empty filter list this only checks whether the entity has any rows at all.
            exists = QueryServiceHelper.exists(queryEntity, qFilterList.toArray(new QFilter[0]));
        }

        return exists;
    }

    /**
     * 设置卡片式控件某一项label标签控件的文本信息
     *
     * @param cardEntry  卡片式控件
     * @param labelKey   标签的key
     * @param labelValue 标签的信息为什么
     * @param rowIndex   卡片式控件的行号
     */
    private void setLabelName(CardEntry cardEntry, String labelKey, Object labelValue, String tipContext, int rowIndex) {
        Map<String, Object> textMap = new HashMap<>(1);
        // The text goes under "text"; a tooltip block is added only for a non-empty tip, with its
        // icon turned off.
        textMap.put("text", labelValue);
        if (StringUtils.isNotEmpty(tipContext)) {
            Map<String, Object> tipsMap = new HashMap<>(1);
            tipsMap.put("content", tipContext);
            tipsMap.put("type", "text");
            tipsMap.put("showIcon", "false");
            textMap.put("tips", tipsMap);
        }
        Map<String, Object> map = new HashMap<>(1);
        map.put(labelKey, textMap);
        // Stores the properties under the card entry's own key and the given 0-based row, keyed by
        // the label's key.
        cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, map);
    }

}
