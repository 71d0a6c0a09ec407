// Stand-in for the kd.bos platform: runs SQL on a database route (H2, see kd.bos.stub.H2Routes).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.stub.H2Routes;

public class DB {

    private static final Map<String, AtomicLong> NEXT_IDS = new ConcurrentHashMap<>();

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = H2Routes.open(route.getRouteKey()); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // All rows in one transaction: a failing row leaves none of them.
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection conn = H2Routes.open(route.getRouteKey()); PreparedStatement ps = conn.prepareStatement(sql)) {
            conn.setAutoCommit(false);
            try {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                int[] counts = ps.executeBatch();
                conn.commit();
                return counts;
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // Consecutive ids per table, starting from the clock so they stay above Integer.MAX_VALUE
    // and ahead of ids stored by earlier runs.
    public static long[] genLongIds(String tableName, int count) {
        AtomicLong next = NEXT_IDS.computeIfAbsent(tableName.toLowerCase(Locale.ROOT),
            t -> new AtomicLong(System.currentTimeMillis() * 1000));
        long first = next.getAndAdd(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
