/*
 * Names the assign-record page and its field keys linking a scheme, a dimension and an org.
 */
package kd.imsc.imic.common.pagemodel;

public interface ImicAssignrecord {
    public static final String P_name = "imic_assignrecord";
    // 方案
    public static final String F_initialscheme = "initialscheme";
    // 维度
    public static final String F_dimension = "dimension";
    // 组织
    public static final String F_org = "org";
}
