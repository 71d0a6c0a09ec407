/*
 * Names the org initial scheme page, the columns of its step progress entry, and the task codes A,
 * B and C.
 */
package kd.imsc.imic.common.pagemodel;

public interface ImicOrginitialscheme {

    /**
     * The counter columns below come in two sets, full-initial and must-initial, and each set has
     * a total, a finished count and an unfinished count.
     */
    public static final String P_name = "imic_orginitialFsscheme";
    // 条目标识
    public static final String E_entryentity = "entryentity";
    // 序号
    public static final String EF_seq = "seq";
    // 步骤名称
    public static final String EF_stepname = "stepname";
    // 步骤业务完成度_文本框
    public static final String EF_stepprogress = "stepprogress";
    // 步骤已完成项次（全量初始）
    public static final String EF_stepfinish = "stepfinish";
    // 步骤未完成项次（全量初始）
    public static final String EF_stepunfinish = "stepunfinish";
    // 全量初始项总数
    public static final String EF_stepallprogress = "stepallprogress";
    // 已完成数（全量初始）
    public static final String EF_allfinish = "allfinish";
    // 未完成数
    public static final String EF_allunfinish = "allunfinish";
    // 必须初始项总数
    public static final String EF_stepmustsetprogress = "stepmustsetprogress";
    // 已完成数(必须初始项)
    public static final String EF_mustsetfinish = "mustsetfinish";
    // 未完成数
    public static final String EF_mustsetunfinish = "mustsetunfinish";


    /**
     * These letters match F_allcaliber, F_mustcaliber and F_allmustcaliber in ImicInitialscheme.
     */
    public static final String DEFAULT_ORG_ID = "defaultOrgId";
    // 全量初始
    public static final String ALL_TASK = "A";
    // 必须初始
    public static final String MUST_TASK = "B";
    // 全部
    public static final String BOTH_TASK = "C";
}
