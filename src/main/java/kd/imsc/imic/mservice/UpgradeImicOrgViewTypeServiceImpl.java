/*
 * Copies each initial scheme's single functional view type from T_IMIC_INITIALSCHEME into the
 * multi-select table T_IMIC_SCHEME_ORGVIEWTYPE as an upgrade step. It builds a map from scheme id
 * to view type, reads the scheme ids already in the target table and drops those schemes from the
 * map. It then batch-inserts one row for each remaining scheme, each with a newly generated
 * primary key. The result flag and a progress log are returned in the UpgradeResult.
 */
package kd.imsc.imic.mservice;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imsc.imic.common.CommonUtil;

public class UpgradeImicOrgViewTypeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpgradeImicOrgViewTypeServiceImpl.class);

    /**
     * Runs after the upgrade SQL. The version, iteration, database key and file name parameters
     * are not read, and every query goes to the imsc route. Success stays true unless the batch
     * insert throws.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("imic初始化方案职能类型数据升级开始--", "UpgradeImicOrgViewTypeServiceImpl_0",
            "imsc-imic-platform"));
        String sql = "SELECT FID, FORGVIEWTYPEID FROM T_IMIC_INITIALSCHEME";
        Map<Long, Long> schemeViewTypeMapping = DB.query(DBRoute.of("imsc"), sql, null, new ResultSetHandler<Map<Long, Long>>() {
            @Override
            public Map<Long, Long> handle(ResultSet rs) throws Exception {
                Map<Long, Long> result = new HashMap<>(2);
                while (rs.next()) {
                    long orgViewTypeId = rs.getLong("forgviewtypeid");
                    // A zero view type id means the scheme has no type set, so that scheme is left
                    // out. For example, rows (10, 0) and (11, 7) yield only {11=7}.
                    if (orgViewTypeId != 0L) {
                        result.put(rs.getLong("fid"), orgViewTypeId);
                    }
                }
                return result;
            }
        });
        // If no scheme has a view type, nothing is queried or inserted, and only the empty-data
        // note goes into the log.
        if (!schemeViewTypeMapping.isEmpty()) {
            // FID in the target table holds the scheme id, as the insert below shows. Listing
            // these ids shows which schemes were already migrated, so a second run does not insert
            // them again.
            sql = "SELECT FID FROM T_IMIC_SCHEME_ORGVIEWTYPE";
            // 查询已存在的数据
            List<Long> mulViewTypeFidList = DB.query(DBRoute.of("imsc"), sql, null, new ResultSetHandler<List<Long>>() {

                @Override
                public List<Long> handle(ResultSet rs) throws Exception {
                    List<Long> result = new ArrayList<>(10);
                    while (rs.next()) {
                        result.add(rs.getLong("fid"));
                    }
                    return result;
                }
            });
            // 过滤掉已存在的数据
            Map<Long, Long> filteredMap = schemeViewTypeMapping.entrySet().stream()
                .filter(entry -> !mulViewTypeFidList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            StringBuilder insertSql = new StringBuilder();
            List<Object[]> params = new ArrayList<>(10);
            insertSql.append("INSERT INTO T_IMIC_SCHEME_ORGVIEWTYPE (FPKID,FID, FBASEDATAID) VALUES (?, ?, ?);");
            // Generates one id per remaining scheme, taken in map iteration order through index.
            // If every scheme was already migrated, the size is zero and params stays empty.
            long[] viewTypesIds = DB.genLongIds("t_imic_scheme_orgviewtype", filteredMap.size());
            int index = 0;
            for (Map.Entry<Long, Long> schemeViewType : filteredMap.entrySet()) {
                Long schemeId = schemeViewType.getKey();
                Long viewTypeId = schemeViewType.getValue();
                List<Object> list = new ArrayList<>(3);
                // Parameter order must match the column list: the generated FPKID, then the scheme
                // id as FID, then the view type id as FBASEDATAID.
                list.add(viewTypesIds[index]);
                list.add(schemeId);
                list.add(viewTypeId);
                params.add(list.toArray());
                index++;
            }
            if (!params.isEmpty()) {
                // The trace id is read before the insert so that both the log line and the
                // returned error info can carry it.
                String traceId = RequestContext.get().getTraceId();
                try {
                    DB.executeBatch(DBRoute.of("imsc"), insertSql.toString(), params);
                } catch (Exception e) {
                    logger.error(String.format("初始化方案职能类型升级保存多选基础资料数据时失败,tracdid: [%1$s], 异常信息: [%2$s]", traceId, e.getMessage()), e);
                    upgradeResult.setSuccess(false);
                    upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("初始化方案职能类型升级保存多选基础资料数据时失败失败, tracdid: [%1$s],异常信息：[%2$s]",
                        "UpgradeImicOrgViewTypeServiceImpl_1", "imsc-imic-platform"), traceId, CommonUtil.getExceptionDetailInfo(e)));
                }
            }
        } else {
            msg.append(ResManager.loadKDString("初始化方案职能类型数据为空，不需要升级处理", "UpgradeImicOrgViewTypeServiceImpl_2", "imsc-imic-platform"));
        }
        // The end marker is appended on every path, so the log always holds both the start and the
        // end texts.
        msg.append(ResManager.loadKDString("imic初始化方案职能类型数据升级结束--", "UpgradeImicOrgViewTypeServiceImpl_3", "imsc-imic-platform"));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }
}
