/*
 * Computes the initialization progress of enabled schemes for each scheme and dimension pair, as
 * completed and total item counts plus a rounded completion fraction. The batch query loads the
 * schemes and splits them into those that use dimensions and those that do not. It then unions
 * their rows into one DataSet. For a dimension scheme, the dimension rows come from the dimension
 * entity itself when the scheme is shared with all, and otherwise from its assignment records;
 * either way they are left-joined with per-dimension counts built in memory from progress-unit
 * rows. The batch method turns each row into a JSON object, and the single-scheme method returns
 * the first of them.
 */
package kd.imsc.imic.business.deliveryinitial;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant;
import kd.imsc.imic.deliveryinitial.InitProgressQueryService;

/**
 * @Description: 查询方案进度服务类
 */
public class InitProgressQueryServiceImpl implements InitProgressQueryService {

    /**
     * Key passed to every QueryServiceHelper.queryDataSet call in this class.
     */
    private static final String algoKey = InitProgressQueryServiceImpl.class.getName();


    @Override
    public JSONObject querySingleSchemeProgress(long schemeId, String dimension, boolean mustSet) {
        // The single scheme and dimension are wrapped into one-element sets. When the batch
        // returns null or no rows the caller gets an empty object rather than null; otherwise only
        // the first row is returned, even if the batch produced several.
        JSONArray jsonArray = batchQuerySchemeProgress(Sets.newHashSet(schemeId), Sets.newHashSet(dimension), mustSet);
        if (jsonArray == null || jsonArray.isEmpty()) {
            return new JSONObject();
        }
        return (JSONObject) jsonArray.get(0);
    }

    @Override
    public JSONArray batchQuerySchemeProgress(Set<Long> schemeIds, Set<String> dimension, boolean mustSet) {
        // Returns null, not an empty array, when CommonUtil.isNull reports the id set, so callers
        // of the batch method must check for null.
        if(CommonUtil.isNull(schemeIds)){
            return null;
        }
        // No extra filter is passed, so only the enable flag and the ids restrict which schemes
        // are loaded.
        DataSet querySchemeProgressDataSet = getQuerySchemeProgressDataSet(schemeIds,dimension, mustSet, null);
        JSONArray querySchemeProgressArray = new JSONArray();
        Iterator<Row> iterator = querySchemeProgressDataSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();

            // Each row holds the counts for one scheme and dimension pair. With mustSet only the
            // must-set items count.
            String completedField = mustSet ? "completedMustItems" : "completeditems";
            String allField = mustSet ? "allmustitem" : "allitem";
            // Counts missing from a row, such as those of a dimension with no progress row after
            // the left join, are read as zero.
            BigDecimal completedItems = new BigDecimal(row.getInteger(completedField) == null ? 0 : row.getInteger(completedField));
            BigDecimal allitem = new BigDecimal(row.getInteger(allField) == null ? 0 : row.getInteger(allField));
            BigDecimal percent = BigDecimal.ZERO;
            // A total of zero leaves the fraction at zero and avoids dividing by zero. Otherwise
            // the fraction keeps four decimals and is not a percentage, e.g. 3 completed of 7
            // gives 0.428571, rounded half up to 0.4286.
            if (allitem.compareTo(BigDecimal.ZERO) == 0) {
                iterator.remove();
            } else {
                percent = completedItems.divide(allitem, 4, RoundingMode.HALF_UP);
            }

            Map<String, Object> schemeProgressMap = new HashMap<>(8);
            schemeProgressMap.put("initialscheme", row.get("initialscheme"));
            schemeProgressMap.put("dimension", row.get("dimension"));
            // The output keys stay completeditems and allitem in both modes, but they hold the
            // must-set counts when mustSet is true.
            schemeProgressMap.put("completeditems", row.get(completedField));
            schemeProgressMap.put("allitem", row.get(allField));
            schemeProgressMap.put("initprogress", percent);
            schemeProgressMap.put("completeduser", row.get("completeduser"));
            schemeProgressMap.put("completedtime", row.get("completedtime"));
            querySchemeProgressArray.add(new JSONObject(schemeProgressMap));
        }
        // The DataSet is closed only after the whole iteration has finished.
        querySchemeProgressDataSet.close();
        return querySchemeProgressArray;

    }


    /**
     * 获取指定方案id集合里的方案进度信息
     *
     * @param schemeIds        (必录) 方案id集合
     * @param dimensionIds     (非必录) 维度id集合
     * @param otherCondiFilter (非必录) 其他条件集合
     */
    public static DataSet getQuerySchemeProgressDataSet(Set<Long> schemeIds, Set<String> dimensionIds, boolean mustSet, QFilter otherCondiFilter) {
        // 查询启用的方案id集合
        QFilter qFilter = new QFilter("enable", "=", '1');
        // With null ids, every enabled scheme is loaded.
        if (schemeIds != null) {
            qFilter.and(new QFilter("id", "in", schemeIds));
        }
        if (otherCondiFilter != null) {
            qFilter.and(otherCondiFilter);
        }
        // Only the id, the dimension flag, the share-with-all flag and the dimension type are
        // needed to split the schemes.
        DynamicObject[] schemeDbjs = BusinessDataServiceHelper.load("imic_initialscheme", "id,usedimension,isalluse,dimensiontype", new QFilter[]{qFilter});

        String dimensionBaseNumber = null;
        Map<Long, Tuple<String, Boolean>> dimensionMap = new HashMap<>(8);
        List<Long> noDimensionList = new ArrayList<>(16);
        // Schemes that do not use dimensions are collected by id. Schemes that use dimensions are
        // kept with their dimension type number and share flag. A scheme that uses dimensions but
        // has no dimension type is left out entirely.
        for (DynamicObject schemeDbj : schemeDbjs) {
            long schemeId = schemeDbj.getLong("id");

            if (!schemeDbj.getBoolean("usedimension")) {
                noDimensionList.add(schemeId);

            } else {
                DynamicObject dimensionType = schemeDbj.getDynamicObject("dimensiontype");
                if (dimensionType != null) {
                    String dimensionTypeNumber = dimensionType.getString("number");
                    // The first dimension type seen becomes the reference. Any later scheme with a
                    // different type number aborts the whole batch with KDBizException.
                    if (dimensionBaseNumber == null) {
                        dimensionBaseNumber = dimensionTypeNumber;
                    } else if (!dimensionBaseNumber.equals(dimensionTypeNumber)) {
                        throw new KDBizException(ResManager.loadKDString("批量查询中不支持查询分配维度不一样的方案。", "InitProgressQueryServiceImpl_0", "imsc-imic-platform", new Object[0]));
                    }
                    boolean globalShare = schemeDbj.getBoolean("isalluse");
                    dimensionMap.put(schemeId, new Tuple<>(dimensionTypeNumber, globalShare));
                }
            }
        }


        DataSet queryDataSet = null;
        // Rows of the dimension schemes come first, followed by those of the schemes without
        // dimensions.
        if (dimensionMap.size() != 0) {
            queryDataSet = getDimensionDataSet(dimensionMap, dimensionIds, mustSet);
        }
        // dimensionIds is not applied to schemes without dimensions.
        if (!noDimensionList.isEmpty()) {
            DataSet noDimensionDataSet = getNoDimensionDataSet(noDimensionList, mustSet);
            queryDataSet = queryDataSet == null ? noDimensionDataSet : queryDataSet.union(noDimensionDataSet);
        }
        // When no scheme qualifies, an empty DataSet is returned instead of null, so callers can
        // iterate and close it unconditionally.
        if (queryDataSet == null) {
            queryDataSet = getNullProgressDataSet();
        }

        return queryDataSet;
    }

    /**
     * @param mustSet      是否查询必设项
     */
    private static DataSet getNoDimensionDataSet(List<Long> noDimensionSchemeList, boolean mustSet) {

        // Stays null only for an empty list, which the caller never passes.
        DataSet queryDataSet = null;
        // One progress DataSet per scheme is unioned in list order. mustSet does not change the
        // rows, since each row carries the counts for both modes.
        for (Long schemeId : noDimensionSchemeList) {
            DataSet progressUnitDataSet = getProgressUnitDataSet(schemeId);
            if (queryDataSet == null) {
                queryDataSet = progressUnitDataSet;
            } else {
                queryDataSet = queryDataSet.union(progressUnitDataSet);
            }
        }
        return queryDataSet;
    }

    /**
     * @param dimensionMap    维度实体类型对象
     * @param dimensionIds    指定维度id集合
     */
    private static DataSet getDimensionDataSet(Map<Long, Tuple<String, Boolean>> dimensionMap, Set<String> dimensionIds, boolean mustSet) {
        DataSet queryDataSet = null;
        Set<Map.Entry<Long, Tuple<String, Boolean>>> entries = dimensionMap.entrySet();
        // Each scheme's own dimension rows are joined with its own progress rows, and the results
        // are unioned. The map is a HashMap, so the order of schemes in the result is not fixed.
        for (Map.Entry<Long, Tuple<String, Boolean>> entry : entries) {
            Long schemeId = entry.getKey();
            Boolean globalShare = entry.getValue().item2;
            String entityId = entry.getValue().item1;
            DataSet dimensionDataSet = null;
            // For a scheme shared with all, every record of the entity named by the dimension type
            // number becomes a row. The numeric id is turned into text to match the string
            // dimension column of the progress rows, and the scheme id is added as a constant
            // column.
            if (globalShare) {
                QFilter dimensionFilter = null;
                if (dimensionIds != null) {
                    // The requested ids are parsed as longs here, so a non-numeric id throws
                    // NumberFormatException.
                    dimensionFilter = new QFilter("id", "in", dimensionIds.stream().map(Long::parseLong).collect(Collectors.toList()));
                }
                dimensionDataSet = QueryServiceHelper.queryDataSet(algoKey, entityId, "tochar(id) as dimension", new QFilter[]{dimensionFilter}, null);
                dimensionDataSet = dimensionDataSet.addField(String.valueOf(schemeId), "initialscheme");
            } else {
                // Otherwise the dimensions are those in the scheme's assignment records, filtered
                // by the requested ids as strings.
                QFilter schemeFilter = new QFilter("initialscheme", "=", schemeId);
                if (dimensionIds != null) {
                    schemeFilter.and(new QFilter("dimension", "in", dimensionIds));
                }
                dimensionDataSet = QueryServiceHelper.queryDataSet(algoKey, "imic_assignrecord", String.join(",", "initialscheme", "dimension as dimension"), new QFilter[]{schemeFilter}, null);
            }

            DataSet progressUnitDataSet = getProgressUnitDataSet(schemeId);
            // A left join keeps dimensions that have no progress row, leaving their counts, user
            // and time null. The batch method later reads those counts as zero.
            DataSet completedItemDataSet = dimensionDataSet.join(progressUnitDataSet, JoinType.LEFT).on("dimension", "dimension").select(new String[]{"initialscheme", "dimension"}
                    , new String[]{"completeduser", "completedtime", "completeditems", "allitem", "completedMustItems", "allmustitem"}).finish();

            if (queryDataSet == null) {
                queryDataSet = completedItemDataSet;
            } else {
                queryDataSet = queryDataSet.union(completedItemDataSet);
            }
        }
        return queryDataSet;
    }

    /**
     * 获取为空的数据集
     */
    private static DataSet getNullProgressDataSet() {

        // The filter 1 != 1 matches nothing, so the result has zero rows but still gives callers a
        // DataSet to iterate and close.
        return QueryServiceHelper.queryDataSet(algoKey, "imic_initialscheme",
                "0 as initialscheme,' ' as dimension,0 as initmustprogress,0 as initprogress,0 as completeduser,0 as completeditems,0 as allitem, 0 as completedtime,0 as allmustitem, 0 as completedMustItems",
                new QFilter[]{new QFilter("1", "!=", 1)}, null);
    }

    /**
     * 获取当个方案的有效配置项进度数据集
     *
     * @param schemeId     方案id
     */
    private static DataSet getProgressUnitDataSet(long schemeId) {

        // Column layout of the in-memory DataSet. Its order must match the value arrays appended
        // below, and its names must match those selected in the join of getDimensionDataSet.
        List<Field> fieldList = new ArrayList<>();
        fieldList.add(new Field("initialscheme", DataType.LongType));
        fieldList.add(new Field("dimension", DataType.StringType));
        fieldList.add(new Field("completeduser", DataType.LongType));
        fieldList.add(new Field("completedtime", DataType.TimestampType));
        fieldList.add(new Field("completeditems", DataType.IntegerType));
        fieldList.add(new Field("allitem", DataType.IntegerType));
        fieldList.add(new Field("completedMustItems", DataType.IntegerType));
        fieldList.add(new Field("allmustitem", DataType.IntegerType));


        RowMeta rowMeta = new RowMeta(fieldList.toArray(new Field[fieldList.size()]));
        DataSetBuilder dataSetBuilder = Algo.create("RulesParamData").createDataSetBuilder(rowMeta);

        String selectFields = String.join(",",
                ImicProgressunitConstant.schemeId,
                ImicProgressunitConstant.dimensiontId,
                ImicProgressunitConstant.completeUser,
                ImicProgressunitConstant.completeTime,
                ImicProgressunitConstant.completedItems,
                ImicProgressunitConstant.lastCompleted,
                ImicProgressunitConstant.schemeEntryDetailId,
                ImicProgressunitConstant.initconfigmustset,
                ImicProgressunitConstant.initentryitemsid,
                "initialscheme.usedimension",
                "initialscheme.itemgroup.imic_initentry_items.itemenabled");
        QFilter filter = new QFilter(ImicProgressunitConstant.schemeId, "=", schemeId);
        // One query returns the scheme's progress-unit rows together with the scheme item fields
        // used below.
        DynamicObjectCollection progressColl = QueryServiceHelper.query(ImicProgressunitConstant.formId, selectFields,
                filter.toArray());

        long completedUser = 0L;
        Date completedTime = null;
        String dimensiontId = "";
        Set<Long> finishDetailIdSet = new HashSet<>(16);
        Set<Long> finishMustDetailIdSet = new HashSet<>(16);
        Set<Long> allDetailIdSet = new HashSet<>(16);
        Set<Long> allMustDetailIdSet = new HashSet<>(16);
        // Rows whose item is disabled are dropped. The rest are grouped by dimension id, so each
        // group yields one output row.
        if (!CommonUtil.isNull(progressColl)) {
            Map<String, List<DynamicObject>> progressOrgMap = progressColl.stream()
                    .filter(o -> o.getBoolean("initialscheme.itemgroup.imic_initentry_items.itemenabled"))
                    .collect(Collectors.groupingBy(o -> o.getString(ImicProgressunitConstant.dimensiontId)));
            for (Map.Entry<String, List<DynamicObject>> mapEntry : progressOrgMap.entrySet()) {

                List<DynamicObject> progressList = mapEntry.getValue();
                DynamicObject progressDynObj = progressList.get(0);
                // The first row of the group supplies the default completing user and time.
                completedUser = progressDynObj.getLong(ImicProgressunitConstant.completeUser);
                completedTime = progressDynObj.getDate(ImicProgressunitConstant.completeTime);
                // The dimension id is set only when the scheme uses dimensions; for other schemes
                // it stays empty.
                if (progressDynObj.getBoolean("initialscheme.usedimension")) {
                    dimensiontId = progressDynObj.getString(ImicProgressunitConstant.dimensiontId);
                }

                    // All counts are of distinct ids. Completed counts distinct detail ids.
                    // Must-set completed counts detail ids equal to the item id of a must-set row.
                    // Total counts distinct item ids, and must-set total counts only the must-set
                    // ones. Take rows pairing details 5 and 8 with items 5, 8 and 9, where items 5
                    // and 9 are must-set. They give 2 completed, 3 total, 1 must-set completed and
                    // 2 must-set total.
                    finishDetailIdSet = progressList.stream().map(o -> o.getLong(ImicProgressunitConstant.schemeEntryDetailId)).collect(Collectors.toSet());
                    finishMustDetailIdSet = progressList.stream()
                            .filter(o -> o.getBoolean(ImicProgressunitConstant.initconfigmustset) && o.getLong(ImicProgressunitConstant.schemeEntryDetailId) == o.getLong(ImicProgressunitConstant.initentryitemsid))
                            .map(o -> o.getLong(ImicProgressunitConstant.schemeEntryDetailId))
                            .collect(Collectors.toSet());
                allDetailIdSet = progressList.stream().map(o -> o.getLong(ImicProgressunitConstant.initentryitemsid)).collect(Collectors.toSet());
                allMustDetailIdSet = progressList.stream().filter(o -> o.getBoolean(ImicProgressunitConstant.initconfigmustset)).map(o -> o.getLong(ImicProgressunitConstant.initentryitemsid)).collect(Collectors.toSet());


                // A row flagged as last completed overrides the default user and time. If several
                // rows are flagged, the first in query order wins.
                List<DynamicObject> list = progressList.stream().filter(o -> o.getBoolean(ImicProgressunitConstant.lastCompleted)).collect(Collectors.toList());
                if (!CommonUtil.isNull(list)) {
                    completedUser = list.get(0).getLong(ImicProgressunitConstant.completeUser);
                    completedTime = list.get(0).getDate(ImicProgressunitConstant.completeTime);
                }

                dataSetBuilder.append(new Object[]{schemeId, dimensiontId, completedUser, completedTime, finishDetailIdSet.size(), allDetailIdSet.size(), finishMustDetailIdSet.size(), allMustDetailIdSet.size()});
            }
        } else {
            // With no progress rows at all, one row is still produced, with zero counts, an empty
            // dimension and a null time. If rows exist but none has an enabled item, no row is
            // appended.
            dataSetBuilder.append(new Object[]{schemeId, dimensiontId, completedUser, completedTime, finishDetailIdSet.size(), allDetailIdSet.size(), finishMustDetailIdSet.size(), allMustDetailIdSet.size()});
        }


        return dataSetBuilder.build();
    }

}
