/*
 * Shared string constants for field keys, operation keys, entity codes, a scheme field list and
 * colour values used across the module. The class cannot be created because its only constructor
 * is private, so the values are reached statically, often through static imports.
 */
package kd.imsc.imic.common;

public class CommonConst {
	private CommonConst() {
	}

	// 基础
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String ID = "id";

	// 操作标识
	public static final String SAVE_OP = "save";
	public static final String ENABLE_OP = "enable";
	public static final String DISABLE_OP = "disable";
	public static final String SUBMIT_OP = "submit";
	public static final String AUDIT_OP = "audit";
	public static final String DELETE_OP = "delete";
	/**
	 * The refresh operation key is the text tblrefresh, which does not match the constant's name;
	 * compare against the value.
	 */
	public static final String IMIC_REFRESH_OP = "tblrefresh";
	public static final String PREVIEW_OP = "preview";
	public static final String ITEMS_ENABLE = "itemenable";
	public static final String ITEMS_DIS_ENABLE = "itemdisenable";
	public static final String BTN_OK = "btnok";
	public static final String BTN_CANCEL = "btncancel";

	// 实体编码
	public static final String IMIC_INITGUIDE = "imic_initguide";// 初始化引导
	public static final String IMIC_INITIAL_SCHEME = "imic_initialscheme";// 初始化方案
	public static final String IMIC_PROGRESSUNIT = "imic_progressunit";// 初始化进度填报记录
	public static final String IMIC_ASSIGNRECORD = "imic_assignrecord";//初始化分配记录
	public static final String BIZ_APP = "bizapp";//业务应用
	public static final String USE_DIMENSION = "usedimension";//维度
	public static final String DIMENSION_TYPE = "dimensiontype";//组织维度
	public static final String ISALLUSE = "isalluse";
	public static final String ITEM_GROUP = "itemgroup";
	public static final String INITENTRY_ITEMS = "imic_initentry_items";
	public static final String STEP_NAME = "stepname";
	public static final String INITIAL_SCHEME = "initialscheme";
	/**
	 * Comma-separated field list that InitIalSchemeHelper.getInitialScheme passes to its cached
	 * load; a field a caller needs from that loaded scheme has to be named here.
	 */
	public static final String SELECT_FIELDS= "id,bizapp,number,name,usedimension,dimensiontype,isalluse,enable";
	public static final String INITIAL_SCHEME_ENTRY_ID = "initialschemeentryid";
	public static final String ITEM_NAME = "itemname";
	public static final String ITEM_ENABLED = "itemenabled";
	public static final String INIT_ITEM = "inititem";

	/**
	 * Colour values are hex strings in the form #RRGGBB.
	 */
	public static final String LIGHT_BLUE = "#F2F7FF";
	public static final String LIGHT_GREEN = "#EFFBF8";
	public static final String LIGHT_GRAY = "#F9F9F9 ";
	public static final String COMPLETE_PROGRESS = "completeProgress";
	public static final String ENTRY_FLEX_PANEL = "entryflexpanel";
	public static final String MODIFY_TIME = "modifytime";
	public static final String FIRST_MODIFY_TIME = "firstmodifytime";

}
