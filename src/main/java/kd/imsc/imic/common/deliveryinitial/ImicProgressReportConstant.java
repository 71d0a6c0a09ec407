/*
 * String keys for the initialisation progress report: the report list control, the filter columns
 * offered above it, and the field keys of each report row. The row keys cover the scheme and its
 * name, the dimension and its name, overall and mandatory progress, the completing user and time,
 * completed and total counts for all items and for mandatory items, and a view column.
 */
package kd.imsc.imic.common.deliveryinitial;

public class ImicProgressReportConstant {
    public static final String reportListAp = "reportlistap";
    //过滤参数
    public static final String bizAppFilter = "bizappfiltercolum";
    public static final String schemeFilter = "schemefiltercolum";
    public static final String orgPatternFilter = "orgpatternfilterculomn";
    public static final String orgFilter = "orgfiltercolum";
    public static final String mustSetFilter = "mustsetfiltercolumn";
    public static final String rateGTfilter = "rategtfiltercolumn";
    public static final String rateLTfilter = "rateltfiltercolumn";

    public static final String initialscheme = "initialscheme";
    public static final String initialscheme_name = "initialschemename";
    /**
     * The organisation column is keyed as "dimension" and its name as "dimensionname".
     */
    public static final String org = "dimension";
    public static final String org_name = "dimensionname";
    public static final String initProgress = "initprogress";
    public static final String initmustprogress = "initmustprogress";
    public static final String completedUser = "completeduser";
    public static final String completedTime = "completedtime";
    public static final String completedItems = "completeditems";
    public static final String allItem = "allitem";
    public static final String completedMustItems = "completedMustItems";
    public static final String allMustItem = "allmustitem";
    public static final String view = "view";

}
