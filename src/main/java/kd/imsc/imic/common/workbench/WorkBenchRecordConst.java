package kd.imsc.imic.common.workbench;

/**
 * @Description 工作台情况行为记录常量类
 */
public class WorkBenchRecordConst {

    // 工作台行为记录
    public static final String IMIC_WORKBENCHRECORD = "imic_workbenchrecord";
    // 用户
    public static final String USER = "user";
    // 组织
    public static final String ORG = "org";
    // 已完成或已关闭的方案集合
    public static final String SCHEMEORDERS = "schemeorders";
    // 完成初始化按钮
    public static final String COMPLETEBTN = "completebtn";
    // 是否隐藏并移除导航面板
    public static final String ISHIDENAVIGATION = "ishidenavigation";
}
