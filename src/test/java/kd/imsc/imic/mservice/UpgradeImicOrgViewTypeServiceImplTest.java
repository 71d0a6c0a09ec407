/*
 * Checks the upgrade job that copies each initial scheme's org view type from
 * T_IMIC_INITIALSCHEME.FORGVIEWTYPEID into rows of T_IMIC_SCHEME_ORGVIEWTYPE. Each test starts
 * from reset H2 routes and a fixed trace id. It seeds the tables with plain SQL through schemes
 * and row, runs the job through upgrade, and compares the result flag, the log and the rows read
 * back by rows.
 */
package kd.imsc.imic.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.H2Routes;

class UpgradeImicOrgViewTypeServiceImplTest {

    private static final DBRoute IMSC = DBRoute.of("imsc");
    private static final String START = "imic初始化方案职能类型数据升级开始--";
    private static final String END = "imic初始化方案职能类型数据升级结束--";

    @BeforeEach
    void reset() {
        H2Routes.reset();
        RequestContext.get().setTraceId("trace-7");
    }

    @Test
    void copiesEachSchemeViewTypeIntoTheMultiSelectTable() {
        schemes(1, 11, 2, 22);
        UpgradeResult result = upgrade();
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().startsWith(START) && result.getLog().endsWith(END), result.getLog());
        assertEquals(List.of("1=11", "2=22"), rows());
    }

    @Test
    void skipsMigratedSchemesAndSchemesWithoutViewTypeAndRerunAddsNothing() {
        // Scheme 2 has view type 0 and is expected to get no row. Scheme 3 already has row 500
        // with view type 99, so the job must keep 99 and not add its own 33.
        schemes(1, 11, 2, 0, 3, 33);
        row(500, 3, 99);
        assertTrue(upgrade().isSuccess());
        assertEquals(List.of("1=11", "3=99"), rows());
        // A second run over the same data must leave the same two rows, adding no duplicates.
        assertTrue(upgrade().isSuccess());
        assertEquals(List.of("1=11", "3=99"), rows());
    }

    @Test
    void noSchemesLogsNothingToUpgrade() {
        UpgradeResult result = upgrade();
        assertTrue(result.isSuccess());
        assertEquals(START + "初始化方案职能类型数据为空，不需要升级处理" + END, result.getLog());
    }

    @Test
    void failingInsertGivesFailureWithErrorInfo() {
        schemes(1, 11);
        // The row takes the key the job's insert gets next, so the insert breaks the primary key.
        row(DB.genLongIds("t_imic_scheme_orgviewtype", 1)[0] + 1, 999, 5);
        UpgradeResult result = upgrade();
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("trace-7"), result.getErrorInfo());
        assertTrue(result.getErrorInfo().toLowerCase().contains("primary key violation"), result.getErrorInfo());
        assertTrue(result.getLog().startsWith(START) && result.getLog().endsWith(END), result.getLog());
        // Only the pre-seeded row is left, so the failed run keeps no row for scheme 1.
        assertEquals(List.of("999=5"), rows());
    }

    private static UpgradeResult upgrade() {
        return new UpgradeImicOrgViewTypeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "imsc", "imic.sql");
    }

    /**
     * Reads the arguments as (id, view type) pairs. For example, schemes(1, 11, 2, 22) inserts
     * scheme 1 with view type 11 and scheme 2 with 22. An odd count fails on the missing last
     * value.
     */
    private static void schemes(long... idAndViewType) {
        List<Object[]> params = new ArrayList<>();
        for (int i = 0; i < idAndViewType.length; i += 2) {
            params.add(new Object[] {idAndViewType[i], idAndViewType[i + 1]});
        }
        DB.executeBatch(IMSC, "INSERT INTO T_IMIC_INITIALSCHEME (FID, FORGVIEWTYPEID) VALUES (?, ?)", params);
    }

    private static void row(long pkId, long schemeId, long viewTypeId) {
        DB.executeBatch(IMSC, "INSERT INTO T_IMIC_SCHEME_ORGVIEWTYPE (FPKID, FID, FBASEDATAID) VALUES (?, ?, ?)",
            List.<Object[]>of(new Object[] {pkId, schemeId, viewTypeId}));
    }

    /**
     * Each row comes back as "FID=FBASEDATAID", ordered by FID so the expected lists do not depend
     * on insert order.
     */
    private static List<String> rows() {
        return DB.query(IMSC, "SELECT FID, FBASEDATAID FROM T_IMIC_SCHEME_ORGVIEWTYPE ORDER BY FID", null, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + "=" + rs.getLong(2));
            }
            return rows;
        });
    }
}
