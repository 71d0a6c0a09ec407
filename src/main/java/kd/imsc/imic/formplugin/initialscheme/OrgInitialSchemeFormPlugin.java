/*
 * Fills the "entryentity" rows with per-step completion progress for the initial scheme whose id
 * comes from the parent view. Enabled scheme items are queried and grouped by step, keeping query
 * order. An item counts as complete when its id appears among the progress records, which are
 * filtered by org when dimensions are used. For each step, percentages and comma-joined lists of
 * finished and unfinished names are written. The caliber "A" covers all items, "B" covers must-set
 * items, and "C" fills both sets of columns, which are also the only ones shown for "C".
 */
package kd.imsc.imic.formplugin.initialscheme;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.pagemodel.ImicInitialscheme;

public class OrgInitialSchemeFormPlugin extends AbstractFormPlugin {

    private static final String INITSCHEMEID = "initSchemeId";
    private static final String DEFAULTCALIBER = "defaultcaliber";
    private static final String USEDIMENSION = "usedimension";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long initSchemeId = CommonUtil.getLongCustomParamValue(this.getView().getParentView(), INITSCHEMEID);

        createInitSchemeEntry(initSchemeId);

        String defaultcaliber = CommonUtil.getStringCustomParamValue(this.getView().getParentView(), DEFAULTCALIBER);
        // Only "C" shows the paired all/must-set columns. Any other caliber shows the single step
        // columns.
        boolean isVisible = "C".equals(defaultcaliber);
        this.getView().setVisible(isVisible, new String[]{"stepallprogress", "allfinish", "allunfinish",
                "stepmustsetprogress", "mustsetfinish", "mustsetunfinish"});
        this.getView().setVisible(!isVisible, new String[]{"stepprogress", "stepfinish", "stepunfinish"});

    }

    private void createInitSchemeEntry(long initSchemeId) {
        // An id of 0 means no scheme was passed, so existing rows are left untouched.
        if (initSchemeId == 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", initSchemeId);
        qFilter.and(new QFilter(ImicInitialscheme.EF_initentry_itemenabled, "=", Boolean.TRUE));

        String selectFields = String.join(",", "id", ImicInitialscheme.EF_itemgroup_id,
                ImicInitialscheme.EF_itemgroup_seq, ImicInitialscheme.EF_itemgroup_stepname,
                ImicInitialscheme.EF_initentry_items_id, ImicInitialscheme.EF_initentry_itemname,
                ImicInitialscheme.EF_initentry_initconfigmustset);

        // Ordering by id then step sequence lets the LinkedHashMap grouping below keep the steps
        // in sequence order.
        String orderbys = String.join(",", "id", ImicInitialscheme.EF_itemgroup_seq);

        DynamicObjectCollection schemeColl = QueryServiceHelper
                .query("imic_initialscheme",
                        selectFields, qFilter.toArray(), orderbys);
        if (CommonUtil.isNull(schemeColl)) {
            return;
        }

        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        // Old rows are cleared only after the scheme query returned data. An empty result keeps
        // the previous rows.
        entryColl.clear();

        QFilter filter = new QFilter("initialscheme", "=", initSchemeId);
        boolean useDimension = CommonUtil.getBooleanCustomParamValue(this.getView().getParentView(), USEDIMENSION);
        if (useDimension) {
            // The org id comes from this view's own "pkId" parameter, not from the parent view.
            long orgId = CommonUtil.getLongCustomParamValue(this.getView(), "pkId");
            filter.and(new QFilter("org", "=", orgId));
        }
        DynamicObjectCollection progressColl = QueryServiceHelper
                .query("imic_progressunit", "initialschemeentryid", filter.toArray());
        Set<Long> initEntryIdSet = new HashSet<>(16);
        if (!CommonUtil.isNull(progressColl)) {
            // Holds the scheme-entry ids that already have a progress record. Membership marks an
            // item as complete.
            initEntryIdSet = progressColl.stream().map(o -> o.getLong("initialschemeentryid")).collect(Collectors.toSet());
        }

        Map<Long, List<DynamicObject>> allStepEntryMap = schemeColl.stream()
                .collect(Collectors.groupingBy(o -> o.getLong(ImicInitialscheme.EF_itemgroup_id),
                        LinkedHashMap::new, Collectors.toList()));

        for (Map.Entry<Long, List<DynamicObject>> stepMapEntry : allStepEntryMap.entrySet()) {
            DynamicObject entryDynObj = entryColl.addNew();
            List<DynamicObject> initEntryList = stepMapEntry.getValue();
            List<String> completeItemNameList = new ArrayList<>(16);
            List<String> completeMustItemNameList = new ArrayList<>(16);
            List<String> unCompleteItemNameList = new ArrayList<>(16);
            List<String> unCompleteMustItemNameList = new ArrayList<>(16);

            for (DynamicObject initEntryDynObj : initEntryList) {
                String itemName = initEntryDynObj.getString(ImicInitialscheme.EF_initentry_itemname);
                if (initEntryIdSet.contains(initEntryDynObj.getLong(ImicInitialscheme.EF_initentry_items_id))) {
                    if (initEntryDynObj.getBoolean(ImicInitialscheme.EF_initentry_initconfigmustset)) {
                        completeMustItemNameList.add(itemName);
                    }
                    completeItemNameList.add(itemName);
                } else {
                    if (initEntryDynObj.getBoolean(ImicInitialscheme.EF_initentry_initconfigmustset)) {
                        unCompleteMustItemNameList.add(itemName);
                    }
                    unCompleteItemNameList.add(itemName);
                }
            }

            // groupingBy creates only non-empty lists, so allSize is at least 1 and the division
            // below cannot divide by zero.
            int allSize = initEntryList.size();
            long mustSize = initEntryList.stream()
                    .filter(o -> o.getBoolean(ImicInitialscheme.EF_initentry_initconfigmustset)).count();

            int completeAllSize = completeItemNameList.size();
            int completeMustSize = completeMustItemNameList.size();

            // The step name is taken from the first item of the group.
            entryDynObj.set("stepname", initEntryList.get(0).getString(ImicInitialscheme.EF_itemgroup_stepname));

            BigDecimal total = new BigDecimal(allSize);
            BigDecimal complete = new BigDecimal(completeAllSize);
            // The ratio is rounded to two places before multiplying. For example, 1 of 3 gives
            // 0.33, then 33.00, shown as "33%". Likewise, 2 of 3 gives "67%".
            BigDecimal completeProgress = complete.divide(total, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
            total = new BigDecimal(mustSize);
            complete = new BigDecimal(completeMustSize);
            // A step with no must-set items reports 100% instead of dividing by zero.
            BigDecimal completeMustProgress = total.compareTo(BigDecimal.ZERO) == 0 ?
                    BigDecimal.valueOf(100) : complete.divide(total, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
            // The caliber is read again for each step. A value other than A, B or C leaves only
            // the step name filled.
            String defaultcaliber = CommonUtil.getStringCustomParamValue(this.getView().getParentView(), DEFAULTCALIBER);
            if ("A".equals(defaultcaliber)) {
                entryDynObj.set("stepprogress", completeProgress.intValue() + "%");
                entryDynObj.set("stepfinish", StringUtils.join(completeItemNameList.toArray(), ','));
                entryDynObj.set("stepunfinish", StringUtils.join(unCompleteItemNameList.toArray(), ','));
            } else if ("B".equals(defaultcaliber)) {
                entryDynObj.set("stepprogress", completeMustProgress.intValue() + "%");
                entryDynObj.set("stepfinish", StringUtils.join(completeMustItemNameList.toArray(), ','));
                entryDynObj.set("stepunfinish", StringUtils.join(unCompleteMustItemNameList.toArray(), ','));
            } else if ("C".equals(defaultcaliber)) {
                entryDynObj.set("stepallprogress", completeProgress.intValue() + "%");
                entryDynObj.set("allfinish", StringUtils.join(completeItemNameList.toArray(), ','));
                entryDynObj.set("allunfinish", StringUtils.join(unCompleteItemNameList.toArray(), ','));
                entryDynObj.set("stepmustsetprogress", completeMustProgress.intValue() + "%");
                entryDynObj.set("mustsetfinish", StringUtils.join(completeMustItemNameList.toArray(), ','));
                entryDynObj.set("mustsetunfinish", StringUtils.join(unCompleteMustItemNameList.toArray(), ','));
            }
        }

    }
}
