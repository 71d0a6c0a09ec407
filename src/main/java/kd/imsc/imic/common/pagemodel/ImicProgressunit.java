/*
 * Names the progress-unit record fields: dimension, org, scheme and scheme entry id, plus the
 * completing user, the completion time, the completed count and the last completed item.
 */
package kd.imsc.imic.common.pagemodel;

public interface ImicProgressunit {

    String P_name = "imic_progressunit";
    // 维度
    String F_dimension = "dimension";
    // 组织
    String F_org = "org";
    // 最后完成的用户
    String F_completeduser = "completeduser";

    String F_completedtime = "completedtime";

    String F_initialscheme = "initialscheme";

    String F_initialschemeentryid = "initialschemeentryid";
    // 已完成数目（条目数）
    String F_completeditems = "completeditems";
    // 最后完成的项目
    String F_lastcompleted = "lastcompleted";
}
