// Stand-in for the kd.bos platform: runs SQL on a database route.
package kd.bos.db;

import java.util.List;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("stand-in: DB.query");
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        throw new UnsupportedOperationException("stand-in: DB.executeBatch");
    }

    public static long[] genLongIds(String tableName, int count) {
        throw new UnsupportedOperationException("stand-in: DB.genLongIds");
    }
}
