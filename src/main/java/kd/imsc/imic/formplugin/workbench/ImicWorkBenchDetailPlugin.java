/*
 * Builds a workbench page for one business unit: a card list of initialization schemes with their
 * completion percentage, and beside it one embedded task-item form per step of the chosen scheme,
 * filtered by finish state. When the org is set, either from the "orgId" parameter or by the user,
 * the cards are built. Selecting a card loads that scheme's steps, and a "childrefresh" operation
 * recomputes only the selected card. State between events is kept in the page cache, under keys
 * such as "param_clicklabel", "schemeid", "progresscardentryflex", "param_steptargetkey" and
 * "mark". Per-user choices (highlighted label, hidden navigation, org) are kept through
 * ImicWorkBenchCache.
 */
package kd.imsc.imic.formplugin.workbench;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.cardentry.CardEntryFlexPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.business.ShowFormHelper;
import kd.imsc.imic.business.workbench.ImicWorkBenchCache;
import kd.imsc.imic.business.workbench.ImicWorkBenchHelper;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.DynamicObjectUtils;
import kd.imsc.imic.common.StringUtils;
import kd.imsc.imic.common.pagemodel.ImicInitialscheme;

/**
 * Receives card row clicks, clicks on labels and vectors, and the org F7 event through the
 * interfaces it implements.
 */
public class ImicWorkBenchDetailPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Every click source handled in click() and the row source of entryRowClick is wired here.
        // A control not registered here would get no reaction.
        super.registerListener(e);
        CardEntry cardEntryGrid = this.getView().getControl("homecardentry");
        cardEntryGrid.addRowClickListener(this);

        Label allLabel = this.getControl("all_label");
        allLabel.addClickListener(this);

        Label unfinishLabel = this.getControl("unfinish_label");
        unfinishLabel.addClickListener(this);

        Label finishLabel = this.getControl("finish_label");
        finishLabel.addClickListener(this);

        Label initGuideLabel = this.getControl("initguide_label");
        initGuideLabel.addClickListener(this);

        Vector closeVector = this.getControl("close_vectorap");
        closeVector.addClickListener(this);

        Vector openVector = this.getControl("open_vectorap");
        openVector.addClickListener(this);

        BasedataEdit orgBaseData = this.getControl("orgid");
        orgBaseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the "orgId" parameter is 0 the org is still written to the model, but no cards are
        // built.
        long orgId = CommonUtil.getLongCustomParamValue(this.getView(), "orgId");
        this.getModel().setValue("orgid", orgId);
        if (orgId == 0L) return;
        // The scheme numbers depend on both org and current user. Their order later decides the
        // order of the cards.
        List<String> schemeNumList  = ImicWorkBenchHelper.getSchemeNumList(orgId, RequestContext.get().getCurrUserId());
        if (schemeNumList.isEmpty()) return;
        this.createHomeCardEntryByOrg(schemeNumList, orgId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("homecardentry");
        // Picks the card whose scheme id equals the "schemeId" parameter, falling back to row 0
        // when none matches. "seq" counts from 1, so a match with seq 3 selects row index 2.
        if (!CommonUtil.isNull(entryColl)) {
            int rowIndex = 0;
            long schemeId = CommonUtil.getLongCustomParamValue(this.getView(), "schemeId");
            List<DynamicObject> schemeList = entryColl.stream().filter(o2 -> o2.getLong("schemeid") == schemeId)
                    .collect(Collectors.toList());

            if (!CommonUtil.isNull(schemeList)) {
                rowIndex = schemeList.get(0).getInt("seq") - 1;
            }
            CardEntry cardEntryGrid = this.getView().getControl("homecardentry");
            cardEntryGrid.selectRows(rowIndex, true);
        }

        // Restores the filter label this user last chose, defaulting to all_label. It is coloured
        // as highlighted and put in "param_clicklabel", the key click() and the "select" branch
        // read to know the active filter.
        String completebtn  = ImicWorkBenchCache.queryRecord("completebtn", RequestContext.get().getCurrUserId());
        if (StringUtils.isEmpty(completebtn)) {
            completebtn = "all_label";
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("bc", "#5582F3");
        map.put("fc", "#FFFFFF");
        this.getView().updateControlMetadata(completebtn, map);
        this.getView().getPageCache().put("param_clicklabel", completebtn);

        String isHideNavigation  = ImicWorkBenchCache.queryRecord("ishidenavigation", RequestContext.get().getCurrUserId());
        // Only the stored value "close_vectorap" keeps the navigation panel collapsed. Any other
        // value, an empty one included, shows the panel and hides the open vector.
        if ("close_vectorap".equals(isHideNavigation)){
            this.getView().setVisible(Boolean.FALSE, new String[]{ "open_flexpanel" });
            this.getView().setVisible(Boolean.TRUE, new String[]{ "open_vectorap" });
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{ "open_flexpanel" });
            this.getView().setVisible(Boolean.FALSE, new String[]{ "open_vectorap" });
        }
    }

    /**
     * Keeps at most one card flagged as "select". It clears every flagged row, then flags the
     * clicked one. Clicking the already selected card first sets it false and then true again, so
     * the "select" branch of propertyChanged runs once more and reloads the task items.
     */
    public void entryRowClick(RowClickEvent evt){
        CardEntry cardEntry = (CardEntry) evt.getSource();
        if ("homecardentry".equals(cardEntry.getKey())){
            DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity("homecardentry");
            int rowIndex = 0;
            for (DynamicObject entryDynObj : entryColl) {
                if (entryDynObj.getBoolean("select")){
                    // rowIndex follows the loop position, which matches the row index of entryColl
                    // because each pass increments it once.
                    this.getView().getModel().setValue("select", Boolean.FALSE,  rowIndex);
                }
                rowIndex ++;
            }
            // The true value written here is what the "select" case of propertyChanged acts on to
            // load the scheme's steps.
            this.getView().getModel().setValue("select", Boolean.TRUE,  evt.getRow());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("homecardentry");
        switch (key) {
            case "all_label":
            case "finish_label":
            case "unfinish_label":
                // Before a new label is highlighted, the label held in "param_clicklabel"
                // (all_label when nothing is held) gets back the plain colours, and the cache
                // entry is emptied.
                String clickLabel = this.getView().getPageCache().get("param_clicklabel");
                if (StringUtils.isNotEmpty(clickLabel) || !key.equals(clickLabel)) {
                    if (StringUtils.isEmpty(clickLabel) && !key.equals(clickLabel)) {
                        clickLabel = "all_label";
                    }
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("bc", "");
                    map.put("fc", "#212121");
                    this.getView().updateControlMetadata(clickLabel, map);
                    this.getView().getPageCache().put("param_clicklabel", "");
                }

                // Clicking a label other than the one that was held highlights it and stores it.
                // Clicking the held label again leaves labelKey at all_label and the cache empty.
                // For example, clicking finish_label twice returns to showing all items.
                String labelKey = "all_label";
                if (!key.equals(clickLabel)) {
                    labelKey = key;
                    this.getView().getPageCache().put("param_clicklabel", key);
                }
                Map<String, Object> map = new HashMap<>(2);
                map.put("bc", "#5582F3");
                map.put("fc", "#FFFFFF");
                this.getView().updateControlMetadata(labelKey, map);
                // The chosen label is saved per user, so afterBindData can restore it when the
                // page is next opened.
                ImicWorkBenchCache.updateRecord("completebtn", labelKey, RequestContext.get().getCurrUserId());

                // Reloads the right-hand steps of the current card row with the new filter. This
                // is skipped when no cards exist.
                if (!CommonUtil.isNull(entryColl)) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("homecardentry");
                    long schemeId = (long) this.getModel().getValue("schemeid", rowIndex);
                    DynamicObject orgDynObj = (DynamicObject) this.getModel().getValue("orgid");
                    this.loadSchemeTaskItemPage(schemeId, DynamicObjectUtils
                            .getPkValue(orgDynObj), labelKey, rowIndex);
                }
                break;
            case "close_vectorap":
                this.getView().setVisible(Boolean.FALSE,new String[]{"open_flexpanel"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"open_vectorap"});
                // The stored vector key is the value afterBindData compares against
                // "close_vectorap" to rebuild this layout on the next open.
                ImicWorkBenchCache.updateRecord("ishidenavigation", "close_vectorap", RequestContext.get().getCurrUserId());
                break;
            case "open_vectorap":
                this.getView().setVisible(Boolean.TRUE, new String[]{"open_flexpanel"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"open_vectorap"});
                ImicWorkBenchCache.updateRecord("ishidenavigation", "open_vectorap", RequestContext.get().getCurrUserId());
                break;
            case "initguide_label":
                this.jumpToInitGuide();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        // A "childrefresh" operation recomputes the card flagged as "select", or row 0 when none
        // is flagged. seq 2 gives row index 1.
        if ("childrefresh".equals(opKey)){
            DynamicObjectCollection entryColl = this.getModel().getEntryEntity("homecardentry");
            List<DynamicObject> entryList = entryColl.stream().filter(o -> o.getBoolean("select")).collect(Collectors.toList());
            int rowIndex = 0;
            if (!CommonUtil.isNull(entryList)){
                rowIndex = entryList.get(0).getInt("seq") - 1;
            }
            this.updateHomeCardEntryByOrg(rowIndex, op);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is read. For "select" its row index tells which
        // card changed.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (name) {
            case "orgid":
                DynamicObject newOrg = (DynamicObject) newValue;
                // A "true" mark means this event was fired by the restore below. It only resets
                // the mark to "false".
                String mark = this.getPageCache().get("mark");
                // Putting the old org back below fires this event again. The "true" mark set
                // before that call makes the second event only reset the mark and return, so it
                // does not reload the cards.
                if (String.valueOf(true).equals(mark)){
                    this.getPageCache().put("mark", String.valueOf(false));
                    return;
                }

                // An empty org is refused: the old value is written back with the mark set first,
                // and a tip is shown.
                if (newValue == null){
                    this.getPageCache().put("mark", String.valueOf(true));
                    this.getModel().setValue("orgid",oldValue);
                    this.getView().showTipNotification(ResManager.loadKDString("业务单元不能为空。", "ImicWorkBenchDetailPlugin_1", "imsc-imic-platform"));
                    return;
                }
                long orgId = ((DynamicObject) newValue).getLong("id");
                // The new org is saved per user before the cards are rebuilt.
                ImicWorkBenchCache.updateRecord("org", orgId, RequestContext.get().getCurrUserId());
                List<String> schemeNumList  = ImicWorkBenchHelper.getSchemeNumList(orgId, RequestContext.get().getCurrUserId());
                // With no scheme numbers for the new org, this returns before the rebuild, so the
                // cards built for the previous org stay on the page.
                if (schemeNumList.isEmpty()) return;
                this.createHomeCardEntryByOrg(schemeNumList, DynamicObjectUtils.getPkValue(newOrg));
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("homecardentry");
                if (!CommonUtil.isNull(entryColl)) {
                    int defaultRowIndex = 0;
                    // "schemeid" holds the scheme last opened through the "select" branch. If the
                    // new org has a card for it, that card is selected. Otherwise row 0 is
                    // selected.
                    String schemeIdStr = this.getView().getPageCache().get("schemeid");
                    if (StringUtils.isNotEmpty(schemeIdStr)){
                        long schemeId = Long.parseLong(schemeIdStr);
                        List<DynamicObject> schemeList = entryColl.stream().filter(o -> o.getLong("schemeid") == schemeId)
                                .collect(Collectors.toList());
                        if (!CommonUtil.isNull(schemeList)) {
                            defaultRowIndex = schemeList.get(0).getInt("seq") - 1;
                        }
                    }
                    CardEntry cardEntryGrid = this.getView().getControl("homecardentry");
                    cardEntryGrid.selectRows(defaultRowIndex, true);
                }
                break;
            case "select":
                // Only a true value loads steps. The false values written while entryRowClick
                // clears other rows end here without effect.
                boolean select = (boolean)newValue;
                if (select){
                    int rowIndex = e.getChangeSet()[0].getRowIndex();
                    long schemeId = (long) this.getModel().getValue("schemeid", rowIndex);
                    DynamicObject orgDynObj = (DynamicObject) this.getModel().getValue("orgid");
                    // An empty or missing filter counts as all_label, the same default used by
                    // afterBindData.
                    String clickLabel = this.getView().getPageCache().get("param_clicklabel");
                    if (StringUtils.isEmpty(clickLabel)){
                        clickLabel = "all_label";
                    }
                    this.loadSchemeTaskItemPage(schemeId, DynamicObjectUtils.getPkValue(orgDynObj), clickLabel, rowIndex);
                    // Remembers the scheme so an org switch can reselect it in the orgid case.
                    this.getView().getPageCache().put("schemeid",String.valueOf(schemeId));
                }
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key	= evt.getProperty().getName();
        if(StringUtils.equals(key, "orgid")){
            // The org picker lists records through the bill form "imic_workbenchorg" instead of
            // the field's default list.
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setBillFormId("imic_workbenchorg");
        }
    }

    /**
     * Returns the enabled schemes whose numbers are in schemeNumList and that the org may use. The
     * result has one row per scheme and enabled task-item entry, because entry fields are
     * selected, so callers group the rows by "id". The first query covers schemes not used by
     * dimension plus global ones. The second covers schemes assigned to the org through
     * "imic_assignrecord". The two filters need different "isalluse"/"usedimension" values, so a
     * scheme cannot come from both.
     */
    private List<DynamicObject> getSchemeDynObjColl(List<String> schemeNumList, long orgId) {
        //所有方案都启用；不按维度使用的
        QFilter enableFilter  = new QFilter("enable", "=", Boolean.TRUE);
        enableFilter.and(new QFilter(ImicInitialscheme.EF_initentry_itemenabled, "=", Boolean.TRUE));
        enableFilter.and(new QFilter("number", "in", schemeNumList));
        QFilter qFilter = new QFilter("usedimension", "=", Boolean.FALSE);
        qFilter.and(enableFilter);

        //是全局 &&按维度使用
        QFilter allUseFilter  = new QFilter("isalluse", "=", Boolean.TRUE);
        allUseFilter.and(new QFilter("usedimension", "=", Boolean.TRUE));
        allUseFilter.and(enableFilter);

        //已分配给当前业务单元
        QFilter orgFilter  = new QFilter("isalluse", "=", Boolean.FALSE);
        orgFilter.and(new QFilter("usedimension", "=", Boolean.TRUE));
        orgFilter.and(enableFilter);
        // The join keeps only scheme ids that have an assignment record whose org equals orgId.
        orgFilter.and(QFilter.join("id", String.join(".", "imic_assignrecord", "initialscheme"),
                new QFilter(String.join(".", "imic_assignrecord", "org"), "=", orgId)));

        // qFilter is now (not by dimension AND enabled) OR (global AND by dimension AND enabled).
        // The org-assigned schemes come only from orgFilter.
        qFilter.or(allUseFilter);
        String selectFields = String.join(",", "id", "number", "name", "usedimension", "bizapp"
                , ImicInitialscheme.F_bizapp_name, ImicInitialscheme.F_bizcloud_name, "defaultcaliber"
                , ImicInitialscheme.EF_initentry_items_id, ImicInitialscheme.EF_initentry_itemname, ImicInitialscheme.EF_initentry_initconfigmustset);

        DynamicObjectCollection schemeColl = QueryServiceHelper.query("imic_initialscheme", selectFields, qFilter.toArray());
        DynamicObjectCollection orgSchemeColl = QueryServiceHelper.query("imic_initialscheme", selectFields, orgFilter.toArray());

        List<DynamicObject> schemeList = new ArrayList<>(16);
        if (!CommonUtil.isNull(schemeColl)){
            schemeList.addAll(schemeColl);
        }
        if (!CommonUtil.isNull(orgSchemeColl)){
            schemeList.addAll(orgSchemeColl);
        }
        // Rows are ordered by the position of their number in schemeNumList. For the list [S2,
        // S1], every S2 row comes before any S1 row. The sort is stable, so rows of one scheme
        // keep the order the query returned them in.
        return schemeList.stream().sorted((o1, o2) ->{
            String schemeNum1 = o1.getString("number");
            String schemeNum2 = o2.getString("number");
            int i1 = schemeNumList.indexOf(schemeNum1);
            int i2 = schemeNumList.indexOf(schemeNum2);
            return i1 - i2;
        }).collect(Collectors.toList());
    }

    /**
     * Opens the guide for the scheme last loaded by loadSchemeTaskItemPage, using the "bizapp",
     * "initguide" and "appnamelabel" values it cached. When no scheme has been loaded those values
     * are null, so the form falls back to "imic_initguide".
     */
    private void jumpToInitGuide() {
        String initGuide = this.getView().getPageCache().get("initguide");
        initGuide = StringUtils.isNotBlank(initGuide) ? initGuide : "imic_initguide";
        String appNum = this.getView().getPageCache().get("bizapp");
        String appName = this.getView().getPageCache().get("appnamelabel");
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("初始化向导_%s", "ImicWorkBenchDetailPlugin_0", "imsc-imic-platform", appName));
        formShowParameter.setCustomParam("initAppId", appNum);

        // The "pbd" app opens "srm_init" as a non-modal form marked as coming from "imic". Every
        // other app opens its guide form in a new main tab, with the selected org as the default
        // org.
        if ("pbd".equals(appNum)) {
            formShowParameter.setFormId("srm_init");
            formShowParameter.getOpenStyle().setShowType(ShowType.NonModal);
            formShowParameter.setCustomParam("isFrom","imic");
        } else {
            formShowParameter.setFormId(initGuide);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("defaultOrgId", org.getPkValue());
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Finds the completion records of the given schemes. A record matches when its dimension is
     * one of the schemes' apps, or when it belongs to orgId. The result is keyed by scheme id, and
     * schemes without records have no key, so get() returns null for them.
     */
    private Map<Long, List<DynamicObject>> getSchemeProgressUnit(List<DynamicObject> schemeList, long orgId){
        Set<String> bizAppIdSet = schemeList.stream().map(o -> o.getString("bizapp")).collect(Collectors.toSet());
        Set<Long> initSchemeIdSet = schemeList.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        QFilter schemeFilter = new QFilter("initialscheme", "in", initSchemeIdSet);
        QFilter filter = new QFilter("dimension", "in", bizAppIdSet);
        filter.and(schemeFilter);
        QFilter assignOrgFilter  = new QFilter("org", "=", orgId);
        assignOrgFilter.and(schemeFilter);
        // The result is (dimension in apps AND scheme) OR (org AND scheme). Both branches carry
        // the scheme filter, so records of other schemes never match.
        filter.or(assignOrgFilter);

        String fields = String.join(",", "initialschemeentryid", "initialscheme");
        DynamicObjectCollection progressColl = QueryServiceHelper.query("imic_progressunit", fields, filter.toArray());
        return progressColl.stream().collect(Collectors.groupingBy(o -> o.getLong("initialscheme")));
    }

    private void createHomeCardEntryByOrg(List<String> schemeNumList, long orgId){
        // Clears the old rows and the panels added by the previous build first. Their keys were
        // saved below, and without this the old panels would stay beside the new ones.
        this.getModel().deleteEntryData("homecardentry");
        // The keys of the panels added by the previous build are read from the page cache, where
        // they were stored as a JSON list.
        Container progressCardEntryFlex = this.getControl("progresscardentryflex");
        String entryPanelKeyStr = this.getPageCache().get("progresscardentryflex");
        if (StringUtils.isNotEmpty(entryPanelKeyStr)){
            List<String> cacheEntryFlexPanelKeys = SerializationUtils.fromJsonString(entryPanelKeyStr,List.class);
            progressCardEntryFlex.deleteControls(cacheEntryFlexPanelKeys.toArray(new String[cacheEntryFlexPanelKeys.size()]));
        }
        // An empty scheme list leaves the page with no cards and no panels.
        if (CommonUtil.isNull(schemeNumList)){
            return;
        }
        List<DynamicObject> schemeList = this.getSchemeDynObjColl(schemeNumList, orgId);
        if (CommonUtil.isNull(schemeList)) {
            return;
        }

        // Progress records are fetched once for all schemes and then looked up per scheme inside
        // the loop.
        Map<Long, List<DynamicObject>> progressMap = this.getSchemeProgressUnit(schemeList, orgId);
        List<String> entryFlexPanelKeys = new ArrayList<>(16);
        List<Map<String, Object>> entryItems = new ArrayList<>(16);
        // Both styles are shared by every panel built in this call: a 10px top margin for card
        // panels and a 2px bottom margin for step panels.
        Style entryPanelStyle = new Style();
        Margin entryPanelMargin = new Margin();
        entryPanelMargin.setTop("10px");
        entryPanelStyle.setMargin(entryPanelMargin);

        Style stepPanelStyle = new Style();
        Margin stepPanelMargin = new Margin();
        stepPanelMargin.setBottom("2px");
        stepPanelStyle.setMargin(stepPanelMargin);
        //先根据应用分组，再根据方案id分组
        Map<String, List<DynamicObject>> bizAppEntryMap = schemeList.stream().collect(Collectors
                .groupingBy(o -> o.getString("bizapp"),  LinkedHashMap::new, Collectors.toList()));
        //遍历应用
        for (Map.Entry<String, List<DynamicObject>> bizAppMapEntry : bizAppEntryMap.entrySet()) {
            //遍历方案
            Map<Long, List<DynamicObject>> initSchemeIdMap = bizAppMapEntry.getValue().stream().collect(Collectors
                    .groupingBy(o -> o.getLong("id")));
            // Each map entry is one scheme with all its item rows, and each becomes one card row.
            // groupingBy without a map factory builds a HashMap here, so schemes within one app
            // follow that map's iteration order, not the sorted order.
            for (Map.Entry<Long, List<DynamicObject>> mapEntry : initSchemeIdMap.entrySet()){
                List<DynamicObject> schemeEntryList = mapEntry.getValue();
                int subEntryRow = this.getModel().createNewEntryRow("homecardentry");
                DynamicObject initEntryDynObj = schemeEntryList.get(0);
                // When bizapp equals this constant, the cloud name is shown in place of the app
                // name. The same rule is used in loadSchemeTaskItemPage.
                String appName = "181/2AWNX/C6".equals(initEntryDynObj.getString("bizapp")) ? initEntryDynObj.getString(ImicInitialscheme.F_bizcloud_name) : initEntryDynObj.getString(ImicInitialscheme.F_bizapp_name);
                this.getModel().setValue("appname", appName, subEntryRow);

                long schemeId = mapEntry.getKey();
                this.getModel().setValue("schemeid", schemeId, subEntryRow);
                // A null progressList means no item of this scheme is finished, and both
                // completion sets stay empty.
                List<DynamicObject> progressList = progressMap.get(schemeId);
                //方案完成数
                Set<Long> completeMustIdSet = new HashSet<>(16);
                Set<Long> completeIdSet = new HashSet<>(16);
                if (!CommonUtil.isNull(progressList)){
                    //所有任务项完成记录
                    Set<Long> finishInitEntryIdSet = progressList.stream().map(o1 -> o1.getLong("initialschemeentryid")).collect(Collectors.toSet());
                    // An item counts as finished when its entry id has a progress record. It is
                    // also counted as a finished required item when its "must set" flag is true.
                    // Sets make repeated ids count once.
                    for (DynamicObject schemeEntryDynObj : schemeEntryList) {
                        long itemEntryId = schemeEntryDynObj.getLong(ImicInitialscheme.EF_initentry_items_id);
                        if (finishInitEntryIdSet.contains(itemEntryId)){
                            if (schemeEntryDynObj.getBoolean(ImicInitialscheme.EF_initentry_initconfigmustset))
                            {
                                completeMustIdSet.add(itemEntryId);
                            }
                            completeIdSet.add(itemEntryId);
                        }
                    }
                }

                BigDecimal completeProgress;
                //以必配为口径
                if ("B".equals(initEntryDynObj.getString("defaultcaliber"))) {
                    long mustSize = schemeEntryList.stream().filter(o1-> o1.getBoolean(ImicInitialscheme.EF_initentry_initconfigmustset))
                            .map(o1 -> o1.getLong(ImicInitialscheme.EF_initentry_items_id)).distinct().count();
                    BigDecimal total = new BigDecimal(mustSize);
                    BigDecimal complete = new BigDecimal(completeMustIdSet.size());
                    completeProgress = (total.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.valueOf(100) : complete.divide(total, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
                } else {
                    // Any other caliber measures all distinct items. 1 finished out of 3 gives 1/3
                    // rounded to 0.33, which gives 33%.
                    Set<Long> entryItemIdSet = schemeEntryList.stream().map(o1 -> o1.getLong(ImicInitialscheme.EF_initentry_items_id)).collect(Collectors.toSet());
                    //以全部任务项为口径
                    int allSize = entryItemIdSet.size();
                    BigDecimal total = new BigDecimal(allSize);
                    BigDecimal complete = new BigDecimal(completeIdSet.size());
                    // The quotient is rounded half-up to two decimals before multiplying by 100,
                    // so the percentage is a whole number such as 33, never 33.3.
                    completeProgress = complete.divide(total, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
                }

                String finishprogress = completeProgress.intValue() + "%";
                String finishtext = "";
                // At 100% or more the card shows the completed text and an empty percentage. Below
                // that it shows the percentage and no text.
                if (BigDecimal.valueOf(100).compareTo(completeProgress) <= 0){
                    finishtext = ResManager.loadKDString("已完成", "ImicWorkBenchDetailPlugin_2", "imsc-imic-platform");
                    finishprogress = "";
                }
                this.getModel().setValue("finishprogress", finishprogress, subEntryRow);
                this.getModel().setValue("finishtext", finishtext, subEntryRow);

                // Each card row gets its own panel, "entryflexpanel" plus the row index, holding
                // one step panel. The step panel is where the "imic_schemeprogress" form is
                // embedded with the whole-number percentage.
                CardEntryFlexPanelAp cardEntryFlexPanelAp = this.createCardEntryFlexPanelAp(subEntryRow, entryPanelStyle);
                String cardEntryFlexPanelApKey = cardEntryFlexPanelAp.getKey();
                entryFlexPanelKeys.add(cardEntryFlexPanelApKey);

                FlexPanelAp stepFlexPanelAp = this.createStepFlexPanelAp(subEntryRow, cardEntryFlexPanelApKey, stepPanelStyle);
                cardEntryFlexPanelAp.getItems().add(stepFlexPanelAp);
                entryItems.add(cardEntryFlexPanelAp.createControl());
                Map<String, Object> customParams = new HashMap<>(1);
                customParams.put("finishprogress", completeProgress.intValue());

                FormShowParameter showParameter = ShowFormHelper.showFrom("imic_schemeprogress", stepFlexPanelAp.getKey(), null, ShowType.InContainer, null, customParams);
                this.getView().showForm(showParameter);
            }
        }
        // All card panels are added to the container in one call after the loop.
        progressCardEntryFlex.addControls(entryItems);
        // Saved so the next build can delete exactly these panels.
        this.getPageCache().put("progresscardentryflex", SerializationUtils.toJsonString(entryFlexPanelKeys));

        CardEntry cardEntryGrid = this.getView().getControl("homecardentry");
        // Every panel lives in the card entry's template, so each row would show all of them. For
        // row i, all keys except its own are hidden. With 3 rows, row 0 hides entryflexpanel1 and
        // entryflexpanel2.
        for (int i = 0; i < entryFlexPanelKeys.size(); i++) {
            String entryFlexPanelKey = entryFlexPanelKeys.get(i);
            List<String> newEntryFlexPanelKeys = new ArrayList<>(entryFlexPanelKeys);
            newEntryFlexPanelKeys.remove(entryFlexPanelKey);
            cardEntryGrid.setChildVisible(false, i, newEntryFlexPanelKeys.toArray(new String[0]));
        }
    }

    /**
     * Recomputes the percentage of one card and replaces its panel in place, using the counts that
     * the embedded task-item form sent as operation variables. The same caliber rule and rounding
     * as in createHomeCardEntryByOrg apply.
     */
    private void updateHomeCardEntryByOrg(int rowIndex, FormOperate op){
        // These variable names match the counts that loadSchemeTaskItemPage passes to each
        // task-item subform.
        int allNum = Integer.parseInt(op.getOption().getVariables().get("allTaskNum"));
        int finishNum = Integer.parseInt(op.getOption().getVariables().get("finishTaskNum"));
        DynamicObjectCollection homeCardEntry = this.getModel().getEntryEntity("homecardentry");

        BigDecimal completeProgress;
        // Caliber "B" uses the required counts, and a total of 0 again counts as 100%. Otherwise
        // the percentage is finishTaskNum out of allTaskNum.
        if ("B".equals(op.getOption().getVariables().get("defaultcaliber"))) {
            BigDecimal total = new BigDecimal(Integer.parseInt(op.getOption().getVariables().get("allMustTaskNum")));
            BigDecimal complete = new BigDecimal(Integer.parseInt(op.getOption().getVariables().get("finishMustTaskNum")));
            completeProgress = (total.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.valueOf(100) : complete.divide(total, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
        } else {
            BigDecimal total = new BigDecimal(allNum);
            BigDecimal complete = new BigDecimal(finishNum);
            completeProgress = complete.divide(total, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
        }

        String finishprogress = completeProgress.intValue() + "%";
        String finishtext = "";
        if (BigDecimal.valueOf(100).compareTo(completeProgress) <= 0){
            finishtext = ResManager.loadKDString("已完成", "ImicWorkBenchDetailPlugin_2", "imsc-imic-platform");
            finishprogress = "";
        }

        // The row objects are written directly instead of through setValue, so the values reach
        // the client through the updateView calls below.
        homeCardEntry.get(rowIndex).set("finishprogress", finishprogress);
        homeCardEntry.get(rowIndex).set("finishtext", finishtext);

        // The filter label counts are refreshed from the same variables. For example, allTaskNum
        // 10 and finishTaskNum 4 give 4 finished and 6 unfinished.
        Label finishLabel = this.getView().getControl("finish_label");
        finishLabel.setText(ResManager.loadKDString("已完成 %s","ImicWorkBenchDetailPlugin_5","imsc-imic-platform",finishNum));
        Label unFinishLabel = this.getView().getControl("unfinish_label");
        unFinishLabel.setText(ResManager.loadKDString("未完成 %s","ImicWorkBenchDetailPlugin_4","imsc-imic-platform",allNum-finishNum));
        this.getView().updateView("finishprogress", rowIndex);
        this.getView().updateView("finishtext", rowIndex);

        Container progressCardEntryFlex = this.getControl("progresscardentryflex");
        String entryPanelKey = "entryflexpanel" + rowIndex;
        Style entryPanelStyle = new Style();
        Margin entryPanelMargin = new Margin();
        entryPanelMargin.setTop("10px");
        entryPanelStyle.setMargin(entryPanelMargin);
        Style stepPanelStyle = new Style();
        Margin stepPanelMargin = new Margin();
        stepPanelMargin.setBottom("2px");
        stepPanelStyle.setMargin(stepPanelMargin);

        // The old panel for this row is deleted before a new one with the same key
        // "entryflexpanel" + rowIndex is added. Otherwise two panels would share one key.
        progressCardEntryFlex.deleteControls(new String[]{entryPanelKey});
        CardEntryFlexPanelAp cardEntryFlexPanelAp = this.createCardEntryFlexPanelAp(rowIndex, entryPanelStyle);
        FlexPanelAp stepFlexPanelAp = this.createStepFlexPanelAp(rowIndex, cardEntryFlexPanelAp.getKey(), stepPanelStyle);
        cardEntryFlexPanelAp.getItems().add(stepFlexPanelAp);

        List<Map<String, Object>> maps = new ArrayList<>(1);
        maps.add(cardEntryFlexPanelAp.createControl());
        progressCardEntryFlex.addControls(maps);

        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("finishprogress", completeProgress.intValue());

        FormShowParameter showParameter = ShowFormHelper.showFrom("imic_schemeprogress", stepFlexPanelAp.getKey(), null, ShowType.InContainer, null, customParams);
        this.getView().showForm(showParameter);
    }

    /**
     * Rebuilds the right-hand side for one scheme: one embedded "imic_schemetaskitem" form per
     * step, filtered by labelType, plus anchor links and the app name. Earlier step panels and the
     * cached guide values are cleared first. A scheme id of 0, or a scheme with no enabled items,
     * therefore leaves the area empty, and the guide jump falls back to its default.
     */
    private void loadSchemeTaskItemPage(long schemeId, long orgId, String labelType, int sidebarCardIndex) {
        clearFlexInitScheme();
        this.getView().getPageCache().put("bizapp", null);
        this.getView().getPageCache().put("initguide", null);
        this.getView().getPageCache().put("appnamelabel", null);
        if (schemeId == 0L) return;
        QFilter qFilter = new QFilter("id", "=", schemeId);
        qFilter.and(new QFilter(ImicInitialscheme.EF_initentry_itemenabled, "=", Boolean.TRUE));

        String selectFields = String.join(",", "id", "number", "modifytime", "name", ImicInitialscheme.F_bizapp_number, "initguide"
                , "bizapp", ImicInitialscheme.F_bizapp_name, ImicInitialscheme.F_bizcloud_name, "usedimension"
                , "defaultcaliber", ImicInitialscheme.EF_itemgroup_id, ImicInitialscheme.EF_itemgroup_seq
                , ImicInitialscheme.EF_itemgroup_stepname
                , ImicInitialscheme.EF_initentry_items_id, ImicInitialscheme.EF_initentry_itemname, ImicInitialscheme.EF_initentry_initconfigmustset
                , ImicInitialscheme.EF_inititem_modeltype, ImicInitialscheme.EF_inititem_number, ImicInitialscheme.EF_initentry_datajudgebasisdesc_tag
                , ImicInitialscheme.EF_initentry_url, ImicInitialscheme.EF_initentry_initconfigdescription, ImicInitialscheme.EF_initentry_pageparam);
        // Sorting by scheme id, then group seq, then item seq lets the LinkedHashMap grouping
        // below keep the steps, and the items inside each step, in configured order.
        String orderbys = String.join(",", "id", ImicInitialscheme.EF_itemgroup_seq, ImicInitialscheme.EF_initentry_items_seq);
        DynamicObjectCollection initSchemeEntryColl = QueryServiceHelper.query("imic_initialscheme", selectFields,qFilter.toArray(), orderbys);
        if (CommonUtil.isNull(initSchemeEntryColl)) return;
        QFilter schemeFilter = new QFilter("initialscheme", "=", schemeId);
        DynamicObject initEntryDynObj = initSchemeEntryColl.get(0);
        // Progress is filtered by org only when the scheme is used by dimension. Otherwise records
        // of every org count for this scheme.
        if (initEntryDynObj.getBoolean("usedimension")){
            QFilter assignOrgFilter  = new QFilter("org", "=", orgId);
            schemeFilter.and(assignOrgFilter);
        }
        DynamicObjectCollection progressColl = QueryServiceHelper.query("imic_progressunit", "initialschemeentryid", schemeFilter.toArray());
        Set<Long> progressEntryIdSet = progressColl.stream().map(o2 -> o2.getLong("initialschemeentryid")).collect(Collectors.toSet());
        List<AnchorItems> anchorItemsList = new ArrayList<>(10);
        Container schemeContainer = this.getView().getControl("flexinitscheme");
        Map<Long, List<DynamicObject>> allStepEntryMap = initSchemeEntryColl.stream()
                .collect(Collectors.groupingBy(o -> o.getLong(ImicInitialscheme.EF_itemgroup_id), LinkedHashMap::new, Collectors.toList()));

        // These scheme-wide totals drive the label counts and are passed unchanged to every step
        // form. The step form can send them back in a "childrefresh" operation.
        Set<Long> allItemEntryIdSet = initSchemeEntryColl.stream().map(o -> o.getLong(ImicInitialscheme.EF_initentry_items_id)).collect(Collectors.toSet());
        Set<Long> allFinishItemEntryIdSet = progressEntryIdSet.stream().filter(allItemEntryIdSet::contains).collect(Collectors.toSet());

        Set<Long> allMustItemEntryIdSet = initSchemeEntryColl.stream().filter(o -> o.getBoolean(ImicInitialscheme.EF_initentry_initconfigmustset)).map(o -> o.getLong(ImicInitialscheme.EF_initentry_items_id)).collect(Collectors.toSet());
        Set<Long> allMustFinishItemEntryIdSet = progressEntryIdSet.stream().filter(allMustItemEntryIdSet::contains).collect(Collectors.toSet());

        Label unfinishLabel = this.getControl("unfinish_label");
        // The unfinished count is the number of distinct items minus the number finished. For
        // example, 10 items with 4 finished show 6 unfinished and 4 finished.
        unfinishLabel.setText(ResManager.loadKDString("未完成 %s", "ImicWorkBenchDetailPlugin_4", "imsc-imic-platform", (allItemEntryIdSet.size() - allFinishItemEntryIdSet.size())));
        Label finishLabel = this.getControl("finish_label");
        finishLabel.setText(ResManager.loadKDString("已完成 %s", "ImicWorkBenchDetailPlugin_5", "imsc-imic-platform", allFinishItemEntryIdSet.size()));

        int count = 1;
        List<String> targetKeyList = new ArrayList<>(16);
        boolean isCreateDefault = true;
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : allStepEntryMap.entrySet()){
            List<DynamicObject> stepInitEntryList = mapEntry.getValue();
            //按完成状态过滤
            if ("unfinish_label".equals(labelType)){
                Set<Long> unFinishItemEntryIdSet = initSchemeEntryColl.stream().filter(o2 -> !progressEntryIdSet.contains(o2.getLong(ImicInitialscheme.EF_initentry_items_id))).map(o -> o.getLong(ImicInitialscheme.EF_initentry_items_id)).collect(Collectors.toSet());
                stepInitEntryList = mapEntry.getValue().stream().filter(o2 -> unFinishItemEntryIdSet.contains(o2.getLong(ImicInitialscheme.EF_initentry_items_id))).collect(Collectors.toList());
            }else if ("finish_label".equals(labelType)){
                Set<Long> finishItemEntryIdSet = initSchemeEntryColl.stream().filter(o2 -> progressEntryIdSet.contains(o2.getLong(ImicInitialscheme.EF_initentry_items_id))).map(o -> o.getLong(ImicInitialscheme.EF_initentry_items_id)).collect(Collectors.toSet());
                stepInitEntryList = mapEntry.getValue().stream().filter(o2 -> finishItemEntryIdSet.contains(o2.getLong(ImicInitialscheme.EF_initentry_items_id))).collect(Collectors.toList());
            }

            // Steps left empty by the filter get no panel, no anchor and no number.
            if (CommonUtil.isNull(stepInitEntryList)){
                continue;
            }
            isCreateDefault = false;

            DynamicObject firstInitEntryDynObj = stepInitEntryList.get(0);
            String stepName = firstInitEntryDynObj.getString(ImicInitialscheme.EF_itemgroup_stepname);
            // The step title is its group seq, a dot and its name, for example "2.Basic data".
            String stepLabel = firstInitEntryDynObj.getInt(ImicInitialscheme.EF_itemgroup_seq) + "." + stepName;

            Set<Long> itemEntryIdSet = stepInitEntryList.stream().map(o2 -> o2.getLong(ImicInitialscheme.EF_initentry_items_id)).collect(Collectors.toSet());
            // isFinish always compares finished items against every item of the filtered step.
            // Only the shown count switches to required items under caliber "B". For example, a
            // step with 5 items, 2 of them required, with both required and one more finished,
            // shows "(2/2)" while isFinish is false, since 3 of 5 are finished.
            long finishCount = progressEntryIdSet.stream().filter(o2 -> itemEntryIdSet.contains(o2)).count();
            boolean isFinish = (finishCount == itemEntryIdSet.size());
            int itemSize = itemEntryIdSet.size();
            if ("B".equals(firstInitEntryDynObj.getString("defaultcaliber"))) {
                //必配任务项
                Set<Long> mustItemEntryIdSet = stepInitEntryList.stream().filter(o2 -> o2.getBoolean(ImicInitialscheme.EF_initentry_initconfigmustset))
                        .map(o -> o.getLong(ImicInitialscheme.EF_initentry_items_id)).collect(Collectors.toSet());
                finishCount  = progressEntryIdSet.stream().filter(o2 -> mustItemEntryIdSet.contains(o2)).count();
                itemSize = mustItemEntryIdSet.size();
            }
            String itemqtyLabel = "(" + finishCount + "/" +itemSize + ")";

            // Keys are numbered from 1 over the steps actually shown, so they run without gaps:
            // imic_schemetaskitem1, imic_schemetaskitem2, and so on.
            String targetKey = "imic_schemetaskitem" + count;
            FlexPanelAp panelAp = this.createFlexPanelAp(targetKey);
            List<Map<String, Object>> maps = new ArrayList<>(1);
            maps.add(panelAp.createControl());
            schemeContainer.addControls(maps);

            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("initialscheme", schemeId);
            customParams.put("step_label", stepLabel);
            customParams.put("itemqty_label", itemqtyLabel);
            customParams.put("isFinish", isFinish);
            customParams.put("inititementry_card", stepInitEntryList);
            customParams.put("orgid", orgId);
            customParams.put("progressEntryIdSet", progressEntryIdSet);
            customParams.put("sidebarCardIndex", sidebarCardIndex);
            customParams.put("number", firstInitEntryDynObj.getString("number"));
            customParams.put("firstmodifytime", firstInitEntryDynObj.getString("modifytime"));
            customParams.put("usedimension", firstInitEntryDynObj.getBoolean("usedimension"));
            customParams.put("defaultcaliber", firstInitEntryDynObj.getString("defaultcaliber"));
            customParams.put("bizapp", firstInitEntryDynObj.getString("bizapp"));
            customParams.put(ImicInitialscheme.F_bizapp_number, initSchemeEntryColl.get(0).getString(ImicInitialscheme.F_bizapp_number));
            customParams.put("initguide", initSchemeEntryColl.get(0).getString("initguide").trim());
            customParams.put(ImicInitialscheme.EF_inititem_number, firstInitEntryDynObj.getString(ImicInitialscheme.EF_inititem_number));
            customParams.put("pageparam", firstInitEntryDynObj.getString(ImicInitialscheme.EF_initentry_pageparam));
            customParams.put("allMustTaskNum", allMustItemEntryIdSet.size());
            customParams.put("finishMustTaskNum", allMustFinishItemEntryIdSet.size());
            customParams.put("allTaskNum", allItemEntryIdSet.size());
            customParams.put("finishTaskNum", allFinishItemEntryIdSet.size());
            customParams.put("param_clicklabel", this.getView().getPageCache().get("param_clicklabel"));

            FormShowParameter showParameter = ShowFormHelper.showFrom("imic_schemetaskitem", targetKey, null, ShowType.InContainer, null, customParams);
            this.getView().showForm(showParameter);

            AnchorItems item = new AnchorItems(targetKey, stepName,null);
            anchorItemsList.add(item);

            count ++;
            targetKeyList.add(targetKey);
        }

        // When the filter leaves no step at all, a task-item form without parameters fills the
        // whole "flexinitscheme" container instead.
        if (isCreateDefault){
            FormShowParameter showParameter = ShowFormHelper.showFrom("imic_schemetaskitem", "flexinitscheme", null, ShowType.InContainer, null, null);
            this.getView().showForm(showParameter);
        }
        // The step keys are stored so the next call can delete exactly these panels through
        // clearFlexInitScheme.
        this.getView().getPageCache().put("param_steptargetkey", SerializationUtils.toJsonString(targetKeyList));

        //设置首实体数据
        Label appnamelabel = this.getControl("appnamelabel");
        // Same rule as in createHomeCardEntryByOrg: for that one bizapp value the cloud name is
        // shown instead of the app name.
        String appName = "181/2AWNX/C6".equals(initEntryDynObj.getString("bizapp")) ? initEntryDynObj.getString(ImicInitialscheme.F_bizcloud_name) : initEntryDynObj.getString(ImicInitialscheme.F_bizapp_name);
        appnamelabel.setText(appName);

        AnchorControl anchorCtl = this.getView().getControl("anchorcontrolap");
        anchorCtl.setHighlight(true);
        anchorCtl.addItems(anchorItemsList);

        // The anchor control is shown only when at least one step panel was added.
        this.getView().setVisible(!anchorItemsList.isEmpty(),new String[]{"anchorcontrolap"});

        // These three values feed jumpToInitGuide. They are written only after a scheme has
        // loaded, which is why the start of this method resets them to null.
        this.getView().getPageCache().put("bizapp", initSchemeEntryColl.get(0).getString(ImicInitialscheme.F_bizapp_number));
        this.getView().getPageCache().put("initguide", initSchemeEntryColl.get(0).getString("initguide").trim());
        this.getView().getPageCache().put("appnamelabel", appName);
    }

    /**
     * A step container that neither grows nor shrinks, with a 12px bottom margin and 5px rounded
     * corners. It keeps an existing style object if the new panel already has one.
     */
    private FlexPanelAp createFlexPanelAp(String key){
        FlexPanelAp flexPanel = new FlexPanelAp();
        flexPanel.setCollapsible(false);
        flexPanel.setShrink(0);
        flexPanel.setGrow(0);
        flexPanel.setKey(key);
        Style style = flexPanel.getStyle();
        if (style == null){
            style = new Style();
        }
        Margin margin = new Margin();
        margin.setBottom("12px");
        style.setMargin(margin);
        flexPanel.setStyle(style);
        flexPanel.setRadius("5px");
        return flexPanel;
    }

    /**
     * Deletes the step panels recorded by the last loadSchemeTaskItemPage call and forgets their
     * keys, so a second call in a row does nothing.
     */
    private void clearFlexInitScheme(){
        Container schemeContainer = this.getView().getControl("flexinitscheme");
        String controlKeyStr = this.getPageCache().get("param_steptargetkey");
        if (StringUtils.isNotEmpty(controlKeyStr)){
            // The cached value is the JSON array written by SerializationUtils.toJsonString, read
            // back here as a list of strings.
            List<String> targetKeyList = JSON.parseArray(controlKeyStr, String.class);
            if (CommonUtil.isNull(targetKeyList)) return;
            schemeContainer.deleteControls(targetKeyList.toArray(new String[targetKeyList.size()]));
            this.getPageCache().remove("param_steptargetkey");
        }
    }

    /**
     * The key "entryflexpanel" + i must match the key that updateHomeCardEntryByOrg replaces.
     */
    private CardEntryFlexPanelAp createCardEntryFlexPanelAp(int i, Style entryPanelStyle) {
        String entryFlexPanelKey = "entryflexpanel" + i;
        CardEntryFlexPanelAp cardEntryFlexPanel = new CardEntryFlexPanelAp();
        cardEntryFlexPanel.setCollapsible(false);
        cardEntryFlexPanel.setShrink(0);
        cardEntryFlexPanel.setGrow(0);
        cardEntryFlexPanel.setKey(entryFlexPanelKey);
        cardEntryFlexPanel.setStyle(entryPanelStyle);
        // The card panel lays out its children in a row and wraps them, and overflow stays
        // visible.
        cardEntryFlexPanel.setDirection("row");
        cardEntryFlexPanel.setWrap(true);
        cardEntryFlexPanel.setOverflow("visible");
        cardEntryFlexPanel.setWidth(new LocaleString("100px"));
        return cardEntryFlexPanel;
    }

    /**
     * The key joins the card panel key, "steppanel" and the row index. Row 2 gives
     * "entryflexpanel2steppanel2". This key is the container into which "imic_schemeprogress" is
     * shown.
     */
    private FlexPanelAp createStepFlexPanelAp(int j, String cardEntryFlexPanelApKey, Style stepPanelStyle) {
        String stepPanelApKey = cardEntryFlexPanelApKey + "steppanel" + j;
        FlexPanelAp stepPanelAp = new FlexPanelAp();
        stepPanelAp.setCollapsible(false);
        stepPanelAp.setShrink(0);
        stepPanelAp.setGrow(0);
        stepPanelAp.setWidth(new LocaleString("100px"));
        stepPanelAp.setKey(stepPanelApKey);
        stepPanelAp.setStyle(stepPanelStyle);
        return stepPanelAp;
    }
}
