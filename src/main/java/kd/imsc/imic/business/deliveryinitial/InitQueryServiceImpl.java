/*
 * Answers progress queries for initialization schemes. Every outcome is reported in a map with
 * success, message and data keys, and KDException is caught and logged instead of thrown. An
 * application id is first resolved to the ids of its enabled schemes. The app-level query then
 * picks one scheme: directly when the app has only one, otherwise through the assignment record
 * for the given dimension. It computes that scheme's progress as an integer percentage of its
 * enabled items that have progress units.
 */
package kd.imsc.imic.business.deliveryinitial;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.common.StringUtils;
import kd.imsc.imic.initscheme.InitQueryService;

/**
 * 初始化方案查询服务
 */
public class InitQueryServiceImpl implements InitQueryService {
    private static final Log logger = LogFactory.getLog(InitQueryServiceImpl.class);

    /**
     * 根据应用编码查询初始化进度，方法保证不终止执行，不抛错
     *
     * @param appId 应用内码
     * @return 调用结果
     */
    @Override
    public Map<String, Object> queryBizAppProgress(String appId, String dimensionId) {
        logger.info("应用id:{} 维度id:{}", appId, dimensionId);
        // A failed scheme lookup is returned unchanged, with its message and null data.
        Map<String, Object> result = getSchemeIdsByBizAppId(appId);
        boolean success = (boolean) result.get("success");
        if (success) {
            StringBuilder message = new StringBuilder();
            List<Long> schemeIds = (List<Long>) result.get("data");
            long singleSchemeId = 0L;
            try {
                // With a single scheme, the dimension plays no part in choosing it. With several
                // schemes, only the one assignment record returned by queryOne for the dimension
                // decides which scheme is used.
                if(schemeIds.size() == 1){
                    singleSchemeId = schemeIds.get(0);
                }else{
                    QFilter qFilter = new QFilter("dimension", "=", dimensionId);
                    qFilter.and(new QFilter("initialscheme", "in", schemeIds));
                    DynamicObject assignRecord =
                            QueryServiceHelper.queryOne("imic_assignrecord", "initialscheme", qFilter.toArray());
                    if(assignRecord != null){
                        singleSchemeId = assignRecord.getLong("initialscheme");
                    }else{
                        message.append(String.format(ResManager.loadKDString("在该应用下未找到分配给维度[%s]的方案", "InitQueryServiceImpl_0", "imsc-imic-platform", new Object[0]), dimensionId));
                    }
                }
            }catch (KDException e){
                logger.error(e.getStackTraceMessage());
                message.append(ResManager.loadKDString("查询初始化分配记录出错：", "InitQueryServiceImpl_1", "imsc-imic-platform", new Object[0])).append(e.getStackTraceMessage());
            }
            // Zero means no scheme was chosen. The lookup result map is reused, so its data key
            // still holds the scheme id list while success becomes false.
            if(singleSchemeId != 0L){
                result = getSingleSchemeProgress(singleSchemeId, dimensionId);
            }else{
                result.put("success", false);
                result.put("message", message.toString());
            }
        }
        return result;
    }

    /**
     * 查询单个方案的初始化进度，方法保证不终止执行，不抛错
     *
     * @param schemeId  初始化方案内码 ID
     * @return 初始化进度
     */
    @Override
    public Map<String, Object> querySingleSchemeProgress(long schemeId, String dimension) {
        return getSingleSchemeProgress(schemeId, dimension);
    }

    private Map<String, Object> getSingleSchemeProgress(long schemeId, String dimension){
        logger.info("方案id：{}，维度id：{}", schemeId, dimension);
        boolean success = false;
        StringBuilder message = new StringBuilder();
        Integer progress = null;

        try {
            // An id of zero is rejected with a message, and success stays false.
            if (schemeId == 0) {                // 检查参数
                message.append(String.format(ResManager.loadKDString("参数有误，请检查。方案id：%s", "InitQueryServiceImpl_2", "imsc-imic-platform", new Object[0]), schemeId));
            } else {
                // 查询该方案下所有状态为启用的项
                List<QFilter> qFiltersList = new ArrayList<>(10);
                qFiltersList.add(new QFilter("id", "=", schemeId));
                qFiltersList.add(new QFilter("itemgroup.imic_initentry_items.itemenabled", "=", "1"));
                // Each returned row stands for one enabled item of the scheme, so the row count
                // serves as the total item count.
                DynamicObjectCollection allItems = QueryServiceHelper.query("imic_initialscheme", "id, itemgroup.imic_initentry_items.itemname", qFiltersList.toArray(new QFilter[]{}));
                //  没有查到项 报错
                if (allItems.isEmpty()) {
                    message.append(String.format(ResManager.loadKDString("通过方案id【%s】未找到该方案下启用的初始化任务项", "InitQueryServiceImpl_3", "imsc-imic-platform", new Object[0]), schemeId));
                } else {
                    // 查询该方案下该该维度、完成初始化项
                    qFiltersList.clear();
                    qFiltersList.add(new QFilter("initialscheme", "=", schemeId));
                    // With a null dimension, progress units of every dimension of the scheme are
                    // counted.
                    if(dimension != null){
                        qFiltersList.add(new QFilter("dimension", "=", dimension));
                    }
                    List<Object> progressUnits = QueryServiceHelper.queryPrimaryKeys("imic_progressunit", qFiltersList.toArray(new QFilter[]{}), null, -1);
                    // Success is set before the count is checked, so an empty progress list still
                    // reports success, with a progress of zero.
                    success = true;
                    // 没查到数据 初始化进度为0
                    if (progressUnits.isEmpty()) {
                        progress = 0;
                    } else {
                        BigDecimal completeCount = new BigDecimal(progressUnits.size());
                        BigDecimal itemsSum = new BigDecimal(allItems.size());
                        // 计算初始化进度
                        progress = completeCount.divide(itemsSum, 2, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).intValue();
                    }
                }

            }
        } catch (KDException e) {
            logger.error(e.getStackTraceMessage());
            message.append(ResManager.loadKDString("查询初始化进度出错。", "InitQueryServiceImpl_4", "imsc-imic-platform", new Object[0])).append(e.getStackTraceMessage());
        }

        // data holds null whenever success is false.
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("message", message.toString());
        result.put("data", progress);
        return result;
    }

    @Override
    public Map<String, Object> querySchemesByBizAppId(String bizAppId) {
        // The same lookup is used internally by queryBizAppProgress.
        return getSchemeIdsByBizAppId(bizAppId);
    }

    /**
     * 通过应用Id查询SchemeIds
     * @param appId 应用内码
     * @return 查询结果
     */
    private Map<String, Object> getSchemeIdsByBizAppId(String appId) {
        boolean success = false;
        StringBuilder message = new StringBuilder();
        List<Long> schemeIds = null;

        try {
            // A blank app id fails without running any query.
            if (StringUtils.isBlank(appId)) {                // 检查参数
                message.append(ResManager.loadKDString("参数错误", "InitQueryServiceImpl_5", "imsc-imic-platform", new Object[0]));
            } else {
                QFilter qFilter = new QFilter("bizapp_id", "=", appId);
                qFilter.and(new QFilter("enable", "=", "1"));
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("imic_initialscheme", qFilter.toArray(), null, -1);
                if(ids.size() == 0){
                    message.append(String.format(ResManager.loadKDString("未通过应用id[%s]找到初始化方案", "InitQueryServiceImpl_6", "imsc-imic-platform", new Object[0]), appId));
                }else{
                    success = true;
                    // Null keys are dropped, and each remaining key is parsed from its text form
                    // into a long.
                    schemeIds = ids.stream().filter(Objects::nonNull).map(Object :: toString).map(Long :: parseLong).collect(Collectors.toList());
                }
            }
        } catch (KDException e) {
            logger.error(e.getStackTraceMessage());
            message.append(String.format(ResManager.loadKDString("通过应用id[%s]查询初始化方案出错。", "InitQueryServiceImpl_7", "imsc-imic-platform", new Object[0]), appId)).append(e.getStackTraceMessage());
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("message", message.toString());
        result.put("data", schemeIds);
        return result;

    }
}
