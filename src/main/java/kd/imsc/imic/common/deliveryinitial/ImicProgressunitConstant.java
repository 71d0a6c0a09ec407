/*
 * Field keys of the "imic_progressunit" entity and property paths for querying it. The dotted
 * values go from the unit's scheme through "itemgroup" into the "imic_initentry_items" entry,
 * reaching the mandatory flag, the item id and the enabled flag.
 */
package kd.imsc.imic.common.deliveryinitial;

public class ImicProgressunitConstant {
    public static String formId = "imic_progressunit";
    public static String schemeId = "initialscheme";
    public static String initconfigmustset = "initialscheme.itemgroup.imic_initentry_items.initconfigmustset";
    public static String initentryitemsid = "initialscheme.itemgroup.imic_initentry_items.id";
    public static final String initentryitemenabled = "initialscheme.itemgroup.imic_initentry_items.itemenabled";
    public static final String usedimension = "initialscheme.usedimension";
    public static String schemeEntryDetailId = "initialschemeentryid";
    public static String dimensiontId = "dimension";
    public static String orgId = "org";
    public static String completeUser = "completeduser";
    public static String completeTime = "completedtime";
    public static String completedItems = "completeditems";
    public static String lastCompleted = "lastcompleted";

}
