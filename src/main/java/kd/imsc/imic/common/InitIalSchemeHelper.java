/*
 * Queries and maintains initialization schemes and their progress records. It checks for existing
 * progress or assignment records, loads a scheme through the cache, and loads progress records for
 * one scheme and dimension. reCalculateSchemeProgress runs two grouped queries over the same
 * progress rows, links their results through the dimension id, then updates and saves one record
 * per dimension. The scheme-id lookup by business application can return null for a blank id.
 */
package kd.imsc.imic.common;

import static kd.imsc.imic.common.CommonConst.BIZ_APP;
import static kd.imsc.imic.common.CommonConst.ID;
import static kd.imsc.imic.common.CommonConst.IMIC_ASSIGNRECORD;
import static kd.imsc.imic.common.CommonConst.IMIC_INITIAL_SCHEME;
import static kd.imsc.imic.common.CommonConst.IMIC_PROGRESSUNIT;
import static kd.imsc.imic.common.CommonConst.INITIAL_SCHEME;
import static kd.imsc.imic.common.CommonConst.SELECT_FIELDS;
import static kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant.completeTime;
import static kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant.completeUser;
import static kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant.completedItems;
import static kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant.dimensiontId;
import static kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant.formId;
import static kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant.lastCompleted;
import static kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant.schemeEntryDetailId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant;

public class InitIalSchemeHelper {
    // 判断初始化方案是否存在初始化记录
    public static boolean existSchemeRecord(Object schemeId){
        // One filter on the scheme field is checked against both the progress entity and the
        // assignment entity; both queries run even when the first finds a record.
        QFilter qFilter=new QFilter(INITIAL_SCHEME,QCP.equals,schemeId);
        boolean existCompleteRecord= QueryServiceHelper.exists(IMIC_PROGRESSUNIT,qFilter.toArray());
        boolean existAllotRecord= QueryServiceHelper.exists(IMIC_ASSIGNRECORD,qFilter.toArray());

        return existCompleteRecord||existAllotRecord;
    }
    // 获取初始化方案
    public static DynamicObject getInitialScheme(Object schemeId){
        QFilter qFilter =new QFilter(ID,QCP.equals,schemeId);
        // Only the fields named in SELECT_FIELDS are requested from the cached load.
        return BusinessDataServiceHelper.loadSingleFromCache(IMIC_INITIAL_SCHEME, SELECT_FIELDS, qFilter.toArray());
    }

    /**
     * Both filters apply together, selecting records of one dimension within one scheme.
     */
    public static QFilter[] getProgressUnitFilter(Long schemeId, String dimensionId) {
        return new QFilter[]{new QFilter(dimensiontId, QCP.equals, dimensionId)
                , new QFilter(ImicProgressunitConstant.schemeId, QCP.equals, schemeId)};
    }

    public static List<DynamicObject> getProgressUnits(Long schemeId, String dimensionId) {

        String selectFields =  String.join(",", ID,schemeEntryDetailId,completeUser,completeTime,completedItems,lastCompleted);
        // Records are sorted by completion time and copied into an ArrayList, so callers may add
        // or remove entries, which the fixed-size Arrays.asList view would not allow.
        DynamicObject[] progressesInDBArr = BusinessDataServiceHelper.load(
                formId,
                selectFields,
                getProgressUnitFilter(schemeId, dimensionId),
                completeTime
        );
        return new ArrayList<>(Arrays.asList(progressesInDBArr));
    }

    /**
     * 重算初始化方案进度
     */
    public static List<DynamicObject> reCalculateSchemeProgress(final long schemeId){
        String selectFields =  String.join(",", ID,ImicProgressunitConstant.schemeId,dimensiontId,completeUser,completeTime,completedItems);

        QFilter filter = new QFilter(ImicProgressunitConstant.schemeId, QCP.equals, schemeId);

        // 获取每个维度最后一次填报记录
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                InitIalSchemeHelper.class.getName(),
                formId,
                selectFields,
                filter.toArray(),
                null);
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{dimensiontId});
        Map<String,Long> maxProgressUnitMap =new HashMap<>(8);
        // 按维度取最大完成时间和最大id
        DataSet max=groupbyDataSet.max(completeTime).max(ID).finish();

        // Each dimension maps to the largest id among its records; for a dimension with records 7,
        // 12 and 9 the map holds 12.
        for(Row row:max){
            String dimensionId = row.getString(dimensiontId);
            Long id = row.getLong(ID);
            maxProgressUnitMap.put(dimensionId,id);
        }
        max.close();
        dataSet.close();
        // The same rows are queried again with the same filter, this time to count records per
        // dimension.
        dataSet = QueryServiceHelper.queryDataSet(
                InitIalSchemeHelper.class.getName(),
                formId,
                selectFields,
                filter.toArray(),
                null);
        GroupbyDataSet groupByDataSet2 = dataSet.groupBy(new String[]{dimensiontId});

        DataSet rows=groupByDataSet2.count("size").finish();
        Map<Long,Integer> progressUnitSizeMap=new HashMap<>(8);

        // Keys switch from dimension id to the record id chosen above, so the map ends as record
        // id to record count: records 7, 9 and 12 in one dimension give 12 to 3.
        for(Row row:rows){
            String dimensionId = row.getString(dimensiontId);
            Integer size = row.getInteger("size");
            Long id = maxProgressUnitMap.get(dimensionId);
            progressUnitSizeMap.put(id,size);
        }
        rows.close();
        dataSet.close();

        // Loads the chosen records in full by id; when no progress rows exist the key set is empty
        // and the loop below updates nothing.
        Map<Object,DynamicObject> unitMap=BusinessDataServiceHelper.loadFromCache(IMIC_PROGRESSUNIT,new QFilter(ID,QCP.in,progressUnitSizeMap.keySet()).toArray());
        List<DynamicObject> saveList=new ArrayList<>(10);
        for (Map.Entry<Long, Integer> longIntegerEntry : progressUnitSizeMap.entrySet()) {
            Long unitId = longIntegerEntry.getKey();
            Integer dmsnUnitSize = longIntegerEntry.getValue();
            DynamicObject modifyUnit = unitMap.get(unitId);
            // The chosen record gets the dimension's record count as its completed items and is
            // flagged as the last completed record; other records of that dimension are not
            // changed here.
            modifyUnit.set(completedItems, dmsnUnitSize);
            modifyUnit.set(lastCompleted,Boolean.TRUE);
            saveList.add(modifyUnit);
        }
        // All changed records are saved in one call and also returned to the caller.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        return saveList;
    }


    /**
     * Defaults to enabled schemes only.
     */
    public static List<Object> getSchemeIdsByBizAppId(String appId){
        return getSchemeIdsByBizAppId(appId,true);
    }
    public static List<Object> getSchemeIdsByBizAppId(String appId,boolean enabled){
        // A blank app id returns null, not an empty list, so callers must check for null.
        if(StringUtils.isBlank(appId)){
            return null;
        }

        // The enable field is matched as text: "1" for enabled schemes and "0" otherwise.
        String isEnable=enabled?"1":"0";
        // Matches the business application through the bizapp_id field path.
        QFilter qFilter =new QFilter(BIZ_APP+"_"+ID,QCP.equals,appId);
        qFilter.and(new QFilter("enable", QCP.equals, isEnable));

        return QueryServiceHelper.queryPrimaryKeys(IMIC_INITIAL_SCHEME,qFilter.toArray(),null,-1);
    }

}
