/*
 * Names the workbench detail page and its controls. These are the home card entry columns, the
 * open and close icons with their panel, the all, unfinished and finished labels, and the flex
 * panels and anchor container.
 */
package kd.imsc.imic.common.pagemodel;

/**
 * @Description imic_workbenchdetail页面模型标识类
 */
public interface ImicWorkbenchdetail {

    public static final String P_name = "imic_workbenchdetail";

    /**
     * Unlike the other constants here, this holds an application id, not a control or field key.
     */
    public static final String SRM_APPID = "181/2AWNX/C6";

    // 过程卡片的分录流式卡片
    public static final String PROGRESSCARDENTRYFLEX = "progresscardentryflex";

    // 组织
    public static final String F_orgid = "orgid";

    public static final String appnamelabel = "appnamelabel";
    public static final String close_vectorap = "close_vectorap";
    public static final String open_flexpanel = "open_flexpanel";
    public static final String open_vectorap = "open_vectorap";
    public static final String all_label = "all_label";
    public static final String unfinish_label = "unfinish_label";
    public static final String finish_label = "finish_label";

    /**
     * This is the only key here with a param_ prefix, which marks it as a page parameter name, not
     * a control.
     */
    public static final String PARAM_CLICKLABEL = "param_clicklabel";

    public static final String INIT_GUIDE_LABEL = "initguide_label";

    // 分录
    public static final String E_homecardentry = "homecardentry";
    // 序号
    public static final String EF_seq = "seq";
    // 应用名称
    public static final String EF_appname = "appname";
    // 方案ID
    public static final String EF_schemeid = "schemeid";
    // 完成进度
    public static final String EF_finishprogress = "finishprogress";
    // 完成度文本
    public static final String EF_finishtext = "finishtext";
    // 选中标识
    public static final String EF_select = "select";

    /**
     * This key and the two below name container controls that hold the scheme content and the tag
     * navigation.
     */
    public static final String CONTENTFLEXPANEL = "contentflexpanel";
    /**
     * 初始化方案内容flex面板
     */
    public static final String FLEX_INITSCHEME = "flexinitscheme";
    /**
     * 标签导航容器
     */
    public static final String ANCHORCONTROLAP = "anchorcontrolap";

}
