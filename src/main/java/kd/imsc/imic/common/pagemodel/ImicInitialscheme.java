/*
 * Holds the initial scheme page name and its field keys. Many keys are built with String.join into
 * dotted paths that go from the scheme header through the itemgroup entry into its
 * imic_initentry_items subentry. Every key is a constant, so any code that reads these fields
 * shares one spelling. Renaming a value changes every lookup that uses it.
 */
package kd.imsc.imic.common.pagemodel;

public interface ImicInitialscheme {
    String P_name = "imic_initialscheme";

    /**
     * The sidebar index and the four task counters are plain keys, not dotted field paths.
     */
    String SIDEBAR_CARD_INDEX = "sidebarCardIndex";
    String ALL_TASK_NUM = "allTaskNum";
    String FINISH_TASK_NUM = "finishTaskNum";
    String ALL_MUST_TASK_NUM = "allMustTaskNum";
    String FINISH_MUST_TASK_NUM = "finishMustTaskNum";
    String F_id = "id";
    String F_number = "number";
    /**
     * Keys prefixed EF_scheme_ start from initialscheme, so they are written for a record that
     * refers to a scheme, not for the scheme page itself.
     */
    String EF_scheme_number = "initialscheme.number";
    String F_name = "name";
    String F_status = "status";
    String F_creator = "creator";
    String F_modifier = "modifier";
    String F_enable = "enable";
    String F_createtime = "createtime";
    String F_modifytime = "modifytime";
    String F_masterid = "masterid";
    String F_description = "description";
    String F_issyspreset = "issyspreset";


    String F_bizapp = "bizapp";
    /**
     * String.join with "." gives bizapp.number here, and bizapp.name on the next line.
     */
    String F_bizapp_number = String.join(".", F_bizapp, "number");
    String F_bizapp_name = String.join(".", F_bizapp, "name");
    // 云 应用父级
    String F_bizcloud_name = String.join(".", F_bizapp, "bizcloud", "name");
    String EF_bizapp_id = String.join(".", F_bizapp, "id");
    String EF_bizapp_name = String.join(".", F_bizapp, "name");
    String F_usedimension = "usedimension";
    String EF_scheme_usedimension = "initialscheme.usedimension";
    // 维度类型
    String F_dimensiontype = "dimensiontype";
    String EF_scheme_dimensiontype_number = "initialscheme.dimensiontype.number";
    String F_isalluse = "isalluse";
    String F_orgviewtype = "orgviewtype";
    String F_defaultstyle = "defaultstyle";

    String F_defaultcaliber = "defaultcaliber";
    /**
     * A, B and C are the same letters held by ALL_TASK, MUST_TASK and BOTH_TASK in
     * ImicOrginitialscheme.
     */
    String F_allcaliber = "A";
    String F_mustcaliber = "B";
    String F_allmustcaliber = "C";

    String E_itemgroup = "itemgroup";
    String EF_itemgroup_id = String.join(".", E_itemgroup, "id");
    String EF_seq = "seq";
    String EF_itemgroup_seq = String.join(".", E_itemgroup, EF_seq);
    String EF_stepname = "stepname";
    String EF_itemgroup_stepname = String.join(".", E_itemgroup, EF_stepname);

    String E_imic_initentry_items = "imic_initentry_items";
    /**
     * Three parts join to itemgroup.imic_initentry_items.seq, which reaches from the header
     * through both entry levels.
     */
    String EF_initentry_items_seq = String.join(".", E_itemgroup, E_imic_initentry_items, EF_seq);
    String EF_initentry_items_id = String.join(".", E_itemgroup, E_imic_initentry_items, "id");

    // 方案项节点_初始化项目
    String EF_inititem = "inititem";
    // 方案条目初始化项目对应的-初始化规则_业务模型编码
    String EF_inititem_number = String.join(".", E_itemgroup, E_imic_initentry_items, EF_inititem, "number");
    // 方案条目初始化项目对应的-初始化规则_建模类型
    String EF_inititem_modeltype = String.join(".", E_itemgroup, E_imic_initentry_items, EF_inititem, "modeltype");

    String EF_initconfigmustset = "initconfigmustset";
    String EF_initentry_initconfigmustset = String.join(".", E_itemgroup, E_imic_initentry_items, EF_initconfigmustset);
    /**
     * Leaves out the itemgroup prefix, giving imic_initentry_items.initconfigmustset, while
     * EF_initentry_initconfigmustset keeps it.
     */
    String EF_entry_initconfigmustset  = String.join(".", E_imic_initentry_items, EF_initconfigmustset);

    String EF_initconfigurl = "initconfigurl";

    String EF_pageparam = "pageparam";
    String EF_itemname  = "itemname";
    String EF_initentry_pageparam = String.join(".", E_itemgroup, E_imic_initentry_items, EF_pageparam);
    String EF_initentry_itemname  = String.join(".", E_itemgroup, E_imic_initentry_items, EF_itemname);
    String EF_initentry_url = String.join(".", E_itemgroup, E_imic_initentry_items, EF_initconfigurl);
    String EF_initconfigdescription = "initconfigdescription";
    String EF_initentry_initconfigdescription = String.join(".", E_itemgroup, E_imic_initentry_items, EF_initconfigdescription);

    String EF_itemenabled = "itemenabled";
    String EF_initentry_itemenabled = String.join(".", E_itemgroup, E_imic_initentry_items, EF_itemenabled);
    /**
     * Like the must-set pair above, the item-enabled flag has a form with the itemgroup prefix and
     * a form without it.
     */
    String EF_entry_itemenabled = String.join(".", E_imic_initentry_items, EF_itemenabled);

    String EF_datajudgebasisdesc = "datajudgebasisdesc";
    /**
     * Only the _tag variant gets a full dotted path; datajudgebasisdesc and datajudgebasis stay
     * bare keys.
     */
    String EF_datajudgebasisdesc_tag = "datajudgebasisdesc_tag";
    String EF_initentry_datajudgebasisdesc_tag = String.join(".", E_itemgroup, E_imic_initentry_items, EF_datajudgebasisdesc_tag);
    String EF_datajudgebasis = "datajudgebasis";


    String MF_mulorgviewtype = "mulorgviewtype";
    String F_initguide = "initguide";
}
