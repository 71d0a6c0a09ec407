/*
 * Builds the initialization workbench home page: opening is refused when no initialization scheme
 * is enabled. Otherwise a business unit is chosen (the one cached for the user, else the login
 * org), the schemes visible to the user in that unit are loaded, and one card-entry row per scheme
 * is built at runtime, each row holding a flex panel with one embedded step-card form per step.
 * createCardEntry writes the panel keys and scheme models into the page cache, and the org-change,
 * row-move and detail handlers read them back, so it must run before fillCardEntryData and before
 * any move. Moves also save the new scheme order for the user.
 */
package kd.imsc.imic.formplugin.workbench;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.cardentry.CardEntryFlexPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.business.ShowFormHelper;
import kd.imsc.imic.business.workbench.ImicWorkBenchCache;
import kd.imsc.imic.business.workbench.ImicWorkBenchHelper;
import kd.imsc.imic.business.workbench.model.InitSchemeModel;
import kd.imsc.imic.business.workbench.model.InitStepModel;
import kd.imsc.imic.common.StringUtils;

/**
 * @description 工作台主页面
 */
public class ImicWorkBenchHomePlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
    /**
     * Looks only at imic_initialscheme rows whose enable field equals "1"; a single enabled scheme
     * anywhere is enough to let the page open.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //获取启用的初始化方案
        List<Object> enableSchemeIds = QueryServiceHelper.queryPrimaryKeys("imic_initialscheme", new QFilter("enable", "=", "1").toArray(), null, -1);
        if (enableSchemeIds.isEmpty()) {
            //如果没有启用方案的话，就不打开页面
            String tip = ResManager.loadKDString("未找到启用的初始化方案。", "ImicWorkBenchHomePlugin_2", "imsc-imic-platform", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(tip);
        }
    }

    /**
     * One plugin instance handles clicks on both vectors, row double-clicks of the card entry and
     * F7 selection of org; getControl results are used unchecked, so all four keys must exist on
     * the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Vector moveTopVector = this.getControl("movetop");
        moveTopVector.addClickListener(this);
        Vector moveDetailVector = this.getControl("movedetail");
        moveDetailVector.addClickListener(this);
        EntryGrid cardEntry = this.getControl("homecardentry");
        cardEntry.addRowClickListener(this);
        //增加根据F7选择参数过滤的监听
        BasedataEdit orgBaseData = this.getControl("org");
        orgBaseData.addBeforeF7SelectListener(this);
    }

    /**
     * The org is written to the model and cached for the user before the schemes are looked up.
     * The scheme list decides whether flexpanelap1 is shown at all.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取用户缓存的业务单元，如果没有就取用户登录的业务单元
        long currUserId = RequestContext.get().getCurrUserId();
        long orgId = initOrg(currUserId);
        //将业务单元赋值
        this.getModel().setValue("org", orgId);
        //更新业务单元缓存
        ImicWorkBenchCache.updateRecord("org", orgId, currUserId);
        //根据业务单元以及当前用户，查询该业务单元下有权限的方案
        List<String> schemeNums = ImicWorkBenchHelper.getSchemeNumList(orgId, currUserId);
        //设置界面是否可见
        this.getView().setVisible(!schemeNums.isEmpty(), "flexpanelap1");
        // With no schemes, no panels are created and no page cache keys are written, so later
        // handlers find null caches and skip their work.
        if (schemeNums.isEmpty()) {
            //如果有权限的方案为空，后面就不继续查询了
            return;
        }
        //获取所有方案信息
        List<InitSchemeModel> allSchemeInfos = ImicWorkBenchHelper.getAllSchemeInfos(schemeNums, orgId);
        //构建卡片分录
        Map<String, List<String>> stepPanelKeyMap = createCardEntry(allSchemeInfos);
        //填充卡片分录数据
        fillCardEntryData(allSchemeInfos, stepPanelKeyMap);
    }

    /**
     * Only the two registered vectors are handled; movetop runs the platform set-top operation on
     * homecardentry, and movedetail opens the detail for the entry's current row.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("movetop".equals(key)) {
            SetEntryTop setEntryTop = new SetEntryTop("homecardentry", this.getView());
            setEntryTop.invokeOperation();
        } else if ("movedetail".equals(key)) {
            //获取当前选中行
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("homecardentry");
            showDetailForm(entryCurrentRowIndex);
        }
    }

    /**
     * A double-click opens the same detail page as the movedetail button, for the clicked row.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        int row = evt.getRow();
        showDetailForm(row);
    }

    /**
     * Only org changes are handled, and only the first change set entry is read. Clearing org is
     * undone here: "mark" is set to "true" and the old value is written back. The change event
     * raised by that write-back finds the flag, resets it to "false" and returns, so the panels
     * are not rebuilt for the restored value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        long currUserId = RequestContext.get().getCurrUserId();
        if ("org".equals(key)) {
            //业务单元切换，需要刷新方案以及分录
            String mark = this.getPageCache().get("mark");
            if (String.valueOf(true).equals(mark)) {
                this.getPageCache().put("mark", String.valueOf(false));
                return;
            }
            if (newValue == null) {
                //切换成空值，要拦截下
                this.getPageCache().put("mark", String.valueOf(true));
                this.getModel().setValue("org", oldValue);
                this.getView().showTipNotification(ResManager.loadKDString("业务单元不能为空。", "ImicWorkBenchHomePlugin_0", "imsc-imic-platform", new Object[0]));
                return;
            }
            // The new value is the selected base-data object; its id drives the cache update and
            // the scheme lookup.
            long orgId = ((DynamicObject) newValue).getLong("id");
            //更新缓存
            ImicWorkBenchCache.updateRecord("org", orgId, currUserId);
            List<String> schemeNums = ImicWorkBenchHelper.getSchemeNumList(orgId, currUserId);
            //删除卡片容器中添加的控件
            Container cardEntryRowAp = this.getControl("cardentryrowap");
            // The old rows and runtime panels must go first, otherwise the rebuild would add
            // panels with the same keys again (entryflexpanel0, entryflexpanel1 and so on).
            this.deleteControl(cardEntryRowAp);
            //设置flex是否可见
            this.getView().setVisible(!schemeNums.isEmpty(), "flexpanelap1");
            if (schemeNums.isEmpty()) {
                //如果有权限的方案为空，后面就不继续查询了
                return;
            }
            //获取所有方案信息
            List<InitSchemeModel> allSchemeInfos = ImicWorkBenchHelper.getAllSchemeInfos(schemeNums, orgId);
            Map<String, List<String>> stepPanelKeyMap = createCardEntry(allSchemeInfos);
            //填充卡片分录数据
            fillCardEntryData(allSchemeInfos, stepPanelKeyMap);
        }
    }

    /**
     * Runs after a row has moved up: the new row order is read back and saved, the cached models
     * are reordered to match, and step forms are shown again for the two rows that swapped
     * schemes.
     */
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        //下移和 上移缓存逻辑一样
        List<String> schemeNums = reCacheSchemeNums();
        //移动的行
        int rowIndex = e.getRowIndexs()[0];
        //相邻的上一行
        int upRowIndex = rowIndex - 1;
        String schemeModelStr = this.getPageCache().get("schememodels");
        String stepPanelKeyStr = this.getPageCache().get("steppanelkeys");
        if (schemeModelStr == null || stepPanelKeyStr == null) {
            //页面缓存不存在，就不用管
            return;
        }
        // Parsed with the raw Map.class, so the values are typed only by the generic cast;
        // reShowStepForm turns each one back into an InitSchemeModel.
        Map<String, InitSchemeModel> schemeModelMap = SerializationUtils.fromJsonString(schemeModelStr, Map.class);
        //构造缓存map
        Map<String, InitSchemeModel> newSchemeModelMap = new LinkedHashMap<>(schemeModelMap.size());
        // Iterating the row order makes the LinkedHashMap follow the grid order, which
        // showDetailForm later passes on as the scheme list order.
        schemeNums.forEach(schemeNum -> {
            newSchemeModelMap.put(schemeNum, schemeModelMap.get(schemeNum));
        });
        //更新缓存
        this.getPageCache().put("schememodels", SerializationUtils.toJsonString(newSchemeModelMap));
        Map<String, List<String>> stepPanelKeyMap = SerializationUtils.fromJsonString(stepPanelKeyStr, Map.class);
        //重新渲染移动涉及的两行方案
        reShowStepForm(rowIndex, schemeModelMap, stepPanelKeyMap);
        reShowStepForm(upRowIndex, schemeModelMap, stepPanelKeyMap);
    }

    /**
     * Same steps as a move up, but the neighbour that changed is the row below.
     */
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        //下移和 上移缓存逻辑一样
        List<String> schemeNums = reCacheSchemeNums();
        //移动的行
        int rowIndex = e.getRowIndexs()[0];
        //相邻的下一行
        int downRowIndex = rowIndex + 1;
        String schemeModelStr = this.getPageCache().get("schememodels");
        String stepPanelKeyStr = this.getPageCache().get("steppanelkeys");
        if (schemeModelStr == null || stepPanelKeyStr == null) {
            //页面缓存不存在，就不用管
            return;
        }
        Map<String, InitSchemeModel> schemeModelMap = SerializationUtils.fromJsonString(schemeModelStr, Map.class);
        //构造缓存map
        Map<String, InitSchemeModel> newSchemeModelMap = new LinkedHashMap<>(schemeModelMap.size());
        schemeNums.forEach(schemeNum -> {
            newSchemeModelMap.put(schemeNum, schemeModelMap.get(schemeNum));
        });
        //更新缓存
        this.getPageCache().put("schememodels", SerializationUtils.toJsonString(newSchemeModelMap));
        Map<String, List<String>> stepPanelKeyMap = SerializationUtils.fromJsonString(stepPanelKeyStr, Map.class);
        //重新渲染移动涉及的两行方案
        reShowStepForm(rowIndex, schemeModelMap, stepPanelKeyMap);
        reShowStepForm(downRowIndex, schemeModelMap, stepPanelKeyMap);
    }

    /**
     * After a row is set to the top, every row from the first up to rowIndex may now hold a
     * different scheme, so all of them are shown again.
     */
    public void afterSetEntryTop(AfterMoveEntryEventArgs e) {
        //置顶和上移缓存逻辑一样
        List<String> schemeNums = reCacheSchemeNums();
        //置顶的行
        int rowIndex = e.getRowIndexs()[0];
        String schemeModelStr = this.getPageCache().get("schememodels");
        String stepPanelKeyStr = this.getPageCache().get("steppanelkeys");
        if (schemeModelStr == null || stepPanelKeyStr == null) {
            //页面缓存不存在，就不用管
            return;
        }
        Map<String, InitSchemeModel> schemeModelMap = SerializationUtils.fromJsonString(schemeModelStr, Map.class);
        //构造缓存map
        Map<String, InitSchemeModel> newSchemeModelMap = new LinkedHashMap<>(schemeModelMap.size());
        schemeNums.forEach(schemeNum -> {
            newSchemeModelMap.put(schemeNum, schemeModelMap.get(schemeNum));
        });
        //更新缓存
        this.getPageCache().put("schememodels", SerializationUtils.toJsonString(newSchemeModelMap));
        Map<String, List<String>> stepPanelKeyMap = SerializationUtils.fromJsonString(stepPanelKeyStr, Map.class);
        //重新渲染第一行到置顶行之间的方案
        for (int i = 0; i <= rowIndex; ++i) {
            reShowStepForm(i, schemeModelMap, stepPanelKeyMap);
        }
    }

    /**
     * For the org field the F7 list opens the imic_workbenchorg list form in place of the default
     * one; the cast assumes the F7 opens as a list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //添加对F7下拉框的监听，动态更改列表表单
        String key = evt.getProperty().getName();
        if (StringUtils.equals(key, "org")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setBillFormId("imic_workbenchorg");
        }
    }


    /**
     * 获取业务单元，优先取缓存的业务单元，没有缓存时取用户登录的业务单元
     *
     * @param currUserId 用户id
     * @return 业务单元id
     */
    private long initOrg(long currUserId) {
        String cacheOrg = ImicWorkBenchCache.queryRecord("org", currUserId);
        long orgId = 0L;
        if (StringUtils.isNotEmpty(cacheOrg)) {
            orgId = Long.parseLong(cacheOrg);
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        return orgId;
    }

    /**
     * 构建卡片分录布局，方案卡片，步骤卡片分别用flex布局
     *
     * @param allSchemeInfos 所有方案信息
     * @return 方案编码 -> 步骤卡片flex的key
     */
    private Map<String, List<String>> createCardEntry(List<InitSchemeModel> allSchemeInfos) {
        CardEntry cardEntry = this.getControl("homecardentry");
        Container cardEntryRowAp = this.getControl("cardentryrowap");
        //外层flex的样式
        Style entryPanelStyle = new Style();
        Margin entryPanelMargin = new Margin();
        entryPanelMargin.setLeft("8px");
        entryPanelMargin.setBottom("12px");
        entryPanelStyle.setMargin(entryPanelMargin);
        //内层步骤卡片flex的样式
        Style stepPanelStyle = new Style();
        Margin stepPanelMargin = new Margin();
        stepPanelMargin.setLeft("12px");
        stepPanelMargin.setTop("12px");
        stepPanelStyle.setMargin(stepPanelMargin);
        List<String> entryFlexPanelKeys = new ArrayList<>(allSchemeInfos.size());
        List<Map<String, Object>> entryItems = new ArrayList<>(allSchemeInfos.size());
        //构造 方案编码 -> 键值
        Map<String, InitSchemeModel> schemeModelMap = new LinkedHashMap<>(16);
        Map<String, List<String>> stepPanelKeyMap = new HashMap<>(16);
        for (int i = 0; i < allSchemeInfos.size(); i++) {
            //遍历方案信息，构建卡片
            InitSchemeModel initSchemeModel = allSchemeInfos.get(i);
            String schemeNum = initSchemeModel.getSchemeNum();
            //创建外层flex布局容器
            CardEntryFlexPanelAp cardEntryFlexPanelAp = createCardEntryFlexPanelAp(i, entryPanelStyle);
            String cardEntryFlexPanelApKey = cardEntryFlexPanelAp.getKey();
            //将外层flex布局的key缓存，方便后续控制每行flex的显示
            entryFlexPanelKeys.add(cardEntryFlexPanelApKey);
            //遍历方案中的所有步骤,构建步骤卡片的 flex
            List<InitStepModel> initStepModels = initSchemeModel.getInitStepModels();
            List<FlexPanelAp> flexPanelAps = new ArrayList<>(initStepModels.size());
            List<String> stepFlexPanelApKeys = new ArrayList<>(initStepModels.size());
            // The inner keys are recorded in step order, so index j in the list maps to step j
            // when the forms are filled in.
            for (int j = 0; j < initStepModels.size(); j++) {
                FlexPanelAp stepFlexPanelAp = createStepFlexPanelAp(j, cardEntryFlexPanelApKey, stepPanelStyle);
                flexPanelAps.add(stepFlexPanelAp);
                String stepFlexPanelApKey = stepFlexPanelAp.getKey();
                stepFlexPanelApKeys.add(stepFlexPanelApKey);
            }
            stepPanelKeyMap.put(schemeNum, stepFlexPanelApKeys);
            //缓存平台的方案模型，后续有用
            schemeModelMap.put(schemeNum, initSchemeModel);
            //将步骤flex加入外层flex
            cardEntryFlexPanelAp.getItems().addAll(flexPanelAps);
            //最后创建控件
            entryItems.add(cardEntryFlexPanelAp.createControl());
        }
        //添加控件
        cardEntryRowAp.addControls(entryItems);
        //缓存方案和步骤信息到页面中，方便后续操作
        this.getPageCache().put("schememodels", SerializationUtils.toJsonString(schemeModelMap));
        this.getPageCache().put("steppanelkeys", SerializationUtils.toJsonString(stepPanelKeyMap));
        this.getPageCache().put("entryPanelKeys", SerializationUtils.toJsonString(entryFlexPanelKeys));
        //每一行只显示本行的flex，其他行的flex隐藏
        for (int i = 0; i < entryFlexPanelKeys.size(); ++i) {
            String entryFlexPanelKey = entryFlexPanelKeys.get(i);
            // A copy is taken so the shared key list stays whole for the next rows.
            List<String> newEntryFlexPanelKeys = new ArrayList<>(entryFlexPanelKeys);
            newEntryFlexPanelKeys.remove(entryFlexPanelKey);
            cardEntry.setChildVisible(false, i, newEntryFlexPanelKeys.toArray(new String[0]));
        }
        return stepPanelKeyMap;
    }

    /**
     * 删除卡片中添加的控件
     *
     * @param cardEntryRowAp 卡片容器
     */
    private void deleteControl(Container cardEntryRowAp) {
        this.getModel().deleteEntryData("homecardentry");
        String entryPanelKeyStr = this.getPageCache().get("entryPanelKeys");
        if (StringUtils.isNotEmpty(entryPanelKeyStr)) {
            List<String> cacheEntryFlexPanelKeys = SerializationUtils.fromJsonString(entryPanelKeyStr, List.class);
            cardEntryRowAp.deleteControls(cacheEntryFlexPanelKeys.toArray(new String[0]));
        }
    }

    /**
     * 填充卡片分录
     *
     * @param allSchemeInfos  所有方案信息
     * @param stepPanelKeyMap 方案编码 -> 步骤卡片flex的key
     */
    private void fillCardEntryData(List<InitSchemeModel> allSchemeInfos, Map<String, List<String>> stepPanelKeyMap) {
        CardEntry cardEntry = this.getControl("homecardentry");
        this.getModel().batchCreateNewEntryRow("homecardentry", allSchemeInfos.size());
        for (int i = 0; i < allSchemeInfos.size(); i++) {
            InitSchemeModel initSchemeModel = allSchemeInfos.get(i);
            String schemeName = initSchemeModel.getSchemeName();
            int initProgress = initSchemeModel.getInitProgress();
            String schemeNum = initSchemeModel.getSchemeNum();
            long schemeId = initSchemeModel.getSchemeId();
            this.getModel().setValue("schemenum", schemeNum, i);
            this.getModel().setValue("schemeid", schemeId, i);
            //方案名称，方案进度
            setLabelName(cardEntry, "schemename", schemeName, i);
            setLabelName(cardEntry, "schemeprogress", String.valueOf(initProgress), i);
            List<InitStepModel> initStepModels = initSchemeModel.getInitStepModels();
            List<String> stepFlexPanelApKeys = stepPanelKeyMap.get(schemeNum);
            // Each step is shown as an embedded imic_homestepcard form inside its own inner panel,
            // receiving the step as JSON under "stepmodel". The key list has exactly one entry per
            // step because it was built from the same step list.
            for (int j = 0; j < initStepModels.size(); j++) {
                InitStepModel initStepModel = initStepModels.get(j);
                //对应的步骤模型，获取其对应的flex key
                String stepFlexPanelApKey = stepFlexPanelApKeys.get(j);
                //要往 homestepcard 这个form中传递一个 InitStepModel
                Map<String, Object> customParams = new HashMap<>(1);
                customParams.put("stepmodel", SerializationUtils.toJsonString(initStepModel));
                FormShowParameter showParameter = ShowFormHelper.showFrom("imic_homestepcard", stepFlexPanelApKey, null, ShowType.InContainer, null, customParams);
                this.getView().showForm(showParameter);
            }
        }
    }


    /**
     * Step cards have a fixed size of 248 by 68 pixels, and shrink and grow are 0 so they keep
     * that size and wrap inside the outer panel.
     */
    private FlexPanelAp createStepFlexPanelAp(int j, String cardEntryFlexPanelApKey, Style stepPanelStyle) {
        String stepPanelApKey = cardEntryFlexPanelApKey + "steppanel" + j;
        FlexPanelAp stepPanelAp = new FlexPanelAp();
        stepPanelAp.setCollapsible(false);
        stepPanelAp.setShrink(0);
        stepPanelAp.setGrow(0);
        stepPanelAp.setRadius("5px");
        stepPanelAp.setWidth(new LocaleString("248px"));
        stepPanelAp.setHeight(new LocaleString("68px"));
        stepPanelAp.setKey(stepPanelApKey);
        stepPanelAp.setStyle(stepPanelStyle);
        return stepPanelAp;
    }

    /**
     * 创建卡片中的flex布局容器
     *
     * @param i              下标
     * @param entryPanelStyle 样式容器
     * @return FlexPanelAp
     */
    private CardEntryFlexPanelAp createCardEntryFlexPanelAp(int i, Style entryPanelStyle) {
        String entryFlexPanelKey = "entryflexpanel" + i;
        CardEntryFlexPanelAp cardEntryFlexPanel = new CardEntryFlexPanelAp();
        cardEntryFlexPanel.setCollapsible(false);
        cardEntryFlexPanel.setShrink(0);
        cardEntryFlexPanel.setGrow(1);
        cardEntryFlexPanel.setKey(entryFlexPanelKey);
        cardEntryFlexPanel.setStyle(entryPanelStyle);
        cardEntryFlexPanel.setDirection("row");
        cardEntryFlexPanel.setWrap(true);
        cardEntryFlexPanel.setWidth(new LocaleString("90%"));
        cardEntryFlexPanel.setOverflow("visible");
        return cardEntryFlexPanel;
    }


    /**
     * labelKey是工作台基础控件的标识，labelValue是具体的文本值，
     *
     * @param cardEntry    卡片分录控件
     * @param labelKey     name or key
     * @param labelValue   label
     * @param rowIndex     行索引
     */
    private void setLabelName(CardEntry cardEntry, String labelKey, Object labelValue, int rowIndex) {
        Map<String, Object> textMap = new HashMap<>(1);
        textMap.put("text", labelValue);
        Map<String, Object> map = new HashMap<>(1);
        map.put(labelKey, textMap);
        cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, map);
    }


    /**
     * 重新缓存方案的顺序
     *
     * @return List 方案顺序
     */
    private List<String> reCacheSchemeNums() {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("homecardentry");
        //更新方案的顺序
        List<String> schemeNums = entryEntity.stream().map(entry -> entry.getString("schemenum")).collect(Collectors.toList());
        ImicWorkBenchCache.updateRecord("schemeorders", SerializationUtils.toJsonString(schemeNums), currUserId);
        return schemeNums;
    }

    /**
     * 重新渲染指定分录行的步骤卡片
     *
     * @param rowIndex        分录行数
     * @param schemeModelMap  方案模型缓存
     * @param stepPanelKeyMap 步骤卡片的 key 值
     */
    private void reShowStepForm(int rowIndex, Map<String, InitSchemeModel> schemeModelMap, Map<String, List<String>> stepPanelKeyMap) {
        String schemeNum = (String) this.getModel().getValue("schemenum", rowIndex);
        // Converting to JSON and back turns the loosely typed map value into a real
        // InitSchemeModel, so getInitStepModels can be called.
        String schemeStr = SerializationUtils.toJsonString(schemeModelMap.get(schemeNum));
        InitSchemeModel initSchemeModel = SerializationUtils.fromJsonString(schemeStr, InitSchemeModel.class);
        List<String> stepPanelKeys = stepPanelKeyMap.get(schemeNum);
        List<InitStepModel> initStepModels = initSchemeModel.getInitStepModels();
        for (int i = 0; i < initStepModels.size(); ++i) {
            InitStepModel initStepModel = initStepModels.get(i);
            String stepPanelKey = stepPanelKeys.get(i);
            //要往 homestepcard 这个form中传递一个 InitStepModel
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("stepmodel", SerializationUtils.toJsonString(initStepModel));
            FormShowParameter showParameter = ShowFormHelper.showFrom("imic_homestepcard", stepPanelKey, null, ShowType.InContainer, null, customParams);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * 方案详情页面，按钮以及行双击时都可以打开该页面
     */
    private void showDetailForm(int rowIndex) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            return;
        }
        long orgId = org.getLong("id");
        Object schemeId = this.getModel().getValue("schemeid", rowIndex);
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("rowindex", rowIndex);
        customParams.put("orgId", orgId);
        customParams.put("schemeId", schemeId);
        String schemeModelStr = this.getPageCache().get("schememodels");
        if (schemeModelStr != null) {
            // Parsing into a LinkedHashMap keeps the cached order, which after any move is the
            // grid order.
            Map<String, InitSchemeModel> schemeModelMap = SerializationUtils.fromJsonString(schemeModelStr, LinkedHashMap.class);
            List<InitSchemeModel> schemeModelList = new ArrayList<>(schemeModelMap.values());
            customParams.put("schemeinfos", SerializationUtils.toJsonString(schemeModelList));
        }
        FormShowParameter showParameter = ShowFormHelper.showFrom("imic_workbenchdetail", null, null, ShowType.MainNewTabPage, null, customParams);
        this.getView().showForm(showParameter);
    }

}
