/*
 * Gathers the page names for the workbench home, detail, org and step card pages, the control keys
 * on progress card rows, and the parameter names passed between pages. IMIC_WORKBENCHDETAIL holds
 * the same text as ImicWorkbenchdetail.P_name, and HOMECARDENTRY the same text as its
 * E_homecardentry. As compile-time constants, these values are inlined into calling classes.
 */
package kd.imsc.imic.common.workbench;

/**
 * @Description 工作台常量类
 */
public class WorkBenchConst {

    public static final String IMIC_HOMESTEPCARD = "imic_homestepcard";

    public static final String IMIC_WORKBENCHDETAIL = "imic_workbenchdetail";

    public static final String IMIC_WORKBENCKHOME = "imic_workbenckhome";

    public static final String IMIC_WORKBENCHORG = "imic_workbenchorg";

    public static final String HOMECARDENTRY = "homecardentry";

    /**
     * Same text as ORG in WorkBenchRecordConst and F_org in ImicAssignrecord.
     */
    public static final String ORG = "org";

    // 过程卡片分录行步骤CardEntryRowAp
    public static final String AP_CARDENTRYROW = "cardentryrowap";
    // 过程卡片分录行方案名称,进入方案操作流式卡片
    public static final String LABEL_SCHEMENAME = "schemename";
    // 过程卡片分录行方案进度，查看方案进度操作流式卡片
    public static final String LABEL_SCHEMEPROGRESS = "schemeprogress";
    // 过程卡片分录行步骤Label
    public static final String LABEL_STEPNAME  = "stepname";
    // 过程卡片分录行步骤序号Label
    public static final String LABEL_STEPSEQ  = "stepseq";
    // 分录行完成任务数标签
    public static final String LABEL_COMPLETETASKSIZE  = "completetasksize";
    // 分录行完成任务总数标签
    public static final String LABEL_ALLTASKSIZE  = "alltasksize";
    // 分录行分隔格式标签 /
    public static final String LABEL_SLASH  = "slash";
    // 过程卡片分录行步骤ProgressBarAp
    public static final String AP_PROGRESSBAR  = "progressbarap";
    // 过程卡片分录行步骤FlexPanelAp
    public static final String AP_FLEXPANEL  = "flexpanelap";
    // 过程卡片分录行步骤ImageAp
    public static final String IMAGE_STATUS  = "statusimage";
    // 返回顶部矢量图标
    public static final String VECTOR_MOVETOP = "movetop";
    // 进入方案详情矢量图标
    public static final String VECTOR_MOVEDETAIL = "movedetail";
    // 初始化方案单据编码标识
    public static final String SCHEMENUM = "schemenum";

    /**
     * SCHEMEID and P_SCHEMEID differ only in case, schemeid against schemeId, so they are distinct
     * keys.
     */
    public static final String SCHEMEID = "schemeid";
    // 过程卡片分录行步骤属性集合
    public static final String P_STEPMODEL = "stepmodel";
    // 初始化方案集合
    public static final String P_SCHEMEMODELS = "schememodels";

    /**
     * The P_ names mix lower case and camel case, as in steppanelkeys and entryPanelKeys, so each
     * must be copied exactly.
     */
    public static final String P_STEPPANELKEYS = "steppanelkeys";
    // 初始化条目面板标识对应的Id值
    public static final String P_ENTRYPANELKEYS = "entryPanelKeys";
    // 初始化方案id
    public static final String P_SCHEMEID = "schemeId";
    // 当前组织id
    public static final String P_ORGID = "orgId";
    // 详情页面，接收初始化默认方案集合
    public static final String P_SCHEMEINFOS = "schemeinfos";

    public static final String P_ROWINDEX = "rowindex";

    /**
     * 默认查询基础配置权限项
     */
    public final static String QUERY_PERMISSIONITEM = "47150e89000000ac";
}
