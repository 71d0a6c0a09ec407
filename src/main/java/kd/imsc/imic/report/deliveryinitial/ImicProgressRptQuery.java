/*
 * Builds the data for the initialization-scheme progress report. It reads the report's filter
 * values and narrows the organization id set in steps. It then fetches scheme progress rows from
 * InitProgressQueryServiceImpl, derives percentages, and keeps only rows inside the requested
 * progress range. The query method passes the parameter straight to queryDataSet and ignores its
 * second argument.
 */
package kd.imsc.imic.report.deliveryinitial;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.business.deliveryinitial.InitProgressQueryServiceImpl;
import kd.imsc.imic.common.CommonUtil;

/**
 *初始化方案进度报表查询
 */
public class ImicProgressRptQuery extends AbstractReportListDataPlugin {


    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        return queryDataSet(reportQueryParam);
    }

    private DataSet queryDataSet(ReportQueryParam queryParam){
        FilterInfo filter = queryParam.getFilter();
        boolean mustSet=true;//必关联
        Object mustSetValue = filter.getValue("mustsetfiltercolumn");
        if (mustSetValue instanceof String) {
            // mustSet stays true unless the filter value is a String, and any String other than
            // "1" turns it off.
            mustSet = mustSetValue.toString().equals("1") ? true : false;
        }
        QFilter bizAppFilter=null;
        Object bizFilterValue = filter.getValue("bizappfiltercolum");
        if (bizFilterValue instanceof DynamicObject) {
            // bizAppFilter stays null when no application is selected, and it is passed on as null
            // in that case.
            bizAppFilter=new QFilter("bizapp","=",((DynamicObject)bizFilterValue).getPkValue());
        }
        Set<Long> schemeIds=null;//初始化方案
        Object schemeFilterValue = filter.getValue("schemefiltercolum");
        if (schemeFilterValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection schemeFilterCollection= (DynamicObjectCollection) schemeFilterValue;
            // The cast assumes every selected scheme has a Long primary key.
            schemeIds = schemeFilterCollection.stream().map(f -> (Long) f.getPkValue()).collect(Collectors.toSet());
        }
        Set<String> orgIds=null;//组织
        Object orgFilterValue = filter.getValue("orgfiltercolum");
        if (orgFilterValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgFilterCollection= (DynamicObjectCollection) orgFilterValue;
            orgIds = orgFilterCollection.stream().map(f -> f.getPkValue().toString()).collect(Collectors.toSet());
        }


        /**
         * 组织查询条件：多组织视图类型，获取对应组织
         */
        Object orgViewType = filter.getValue("mulorgviewtypeculomn");
        // When view types are selected, orgIds is replaced by the ids the helper returns for those
        // view numbers. Any ids chosen earlier are converted back to Long and passed along with
        // the view numbers.
        if (orgViewType instanceof DynamicObjectCollection) {
            DynamicObjectCollection types = (DynamicObjectCollection) orgViewType;
            List<String> orgViewTypeNumberList = new ArrayList<>(10);
            types.forEach(l -> orgViewTypeNumberList.add(l.getString("fnumber")));
            List<Long> viewOrgIds = null;
            if (orgIds == null) {
                viewOrgIds = CommonUtil.getOrgIdsByOrgViewNumbers(null, orgViewTypeNumberList);
            } else {
                List<Long> orgIdLongList = orgIds.stream().map(Long::parseLong).collect(Collectors.toList());
                viewOrgIds = CommonUtil.getOrgIdsByOrgViewNumbers(orgIdLongList, orgViewTypeNumberList);
            }
            orgIds =viewOrgIds.stream().map(Object::toString).collect(Collectors.toSet());
        }
        //组织范围过滤
        Object orgPattern = filter.getValue("orgpatternfilterculomn");
        // When org patterns are selected, bos_org primary keys are queried with the pattern ids,
        // and limited to the current orgIds when that set exists. The result replaces orgIds, so a
        // query with no match yields an empty set rather than null.
        if (orgPattern instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgPatternDy = (DynamicObjectCollection) orgPattern;
            List<Object> orgPatternId =
                    orgPatternDy.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            QFilter qFilter = new QFilter("orgpattern", "in", orgPatternId);
            if(orgIds!=null){
                List<Long> longIdList= orgIds.stream().map(Long::valueOf).collect(Collectors.toList());
                qFilter.and("id", "in", longIdList);
            }
            List<Object> orgs = QueryServiceHelper.queryPrimaryKeys("bos_org",
                    qFilter.toArray(), null, -1);
            orgIds=orgs.stream().map(Object::toString).collect(Collectors.toSet());
        }

        //进度范围过滤
        BigDecimal rategtFilter  = (BigDecimal) filter.getValue("rategtfiltercolumn");
        // The range defaults to 0 through 100. intValue truncates, so a bound of 12.7 becomes 12.
        int rategtInt= rategtFilter==null?0:rategtFilter.intValue();
        BigDecimal rateltFilter  = (BigDecimal) filter.getValue("rateltfiltercolumn");
        int rateltInt= rateltFilter==null?100:rateltFilter.intValue();

        DataSet querySchemeProgressDataSet = InitProgressQueryServiceImpl.getQuerySchemeProgressDataSet(schemeIds,orgIds,mustSet,bizAppFilter);
        // Null counts are turned into 0 so the next select can compare against zero and divide
        // safely.
        DataSet addInitProgress = querySchemeProgressDataSet.select("initialscheme,dimension,completeduser,completedtime,"
                + "case When allitem is Null then 0 else allitem end allitem,"
                + "case When completeditems is Null then 0 else completeditems end completeditems,"
                + "case When completedMustItems is Null then 0 else completedMustItems end completedMustItems,"
                + "case When allmustitem is Null then 0 else allmustitem end allmustitem");

        // Progress is the ratio rounded to two places and then scaled. For example, 1 of 3 items
        // gives 0.33 and then 33. A scheme with no items shows 0. A scheme with no mandatory items
        // shows 100 for mandatory progress.
        DataSet finishDataSet = addInitProgress.select("initialscheme,dimension,completeduser,completedtime,completeditems,"
                    + "allitem,"
                    + "case When allitem=0 then 0 else Int((Round(BigDecimal(completeditems)/BigDecimal(allitem), 2) * 100)) end initprogress,"
                    + "case When allmustitem=0 then 100 else Int((Round(BigDecimal(completedMustItems)/BigDecimal(allmustitem), 2) * 100)) end initmustprogress");
        // Both bounds are inclusive and apply only to initprogress. Mandatory progress is not
        // filtered.
        return finishDataSet.where("initprogress>="+rategtInt+" and initprogress<="+rateltInt);
    }

}
