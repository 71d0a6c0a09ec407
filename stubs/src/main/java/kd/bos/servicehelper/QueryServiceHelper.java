// Stand-in for the kd.bos platform: flat queries over entities.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: QueryServiceHelper.query");
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("stand-in: QueryServiceHelper.query");
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: QueryServiceHelper.queryOne");
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        throw new UnsupportedOperationException("stand-in: QueryServiceHelper.queryPrimaryKeys");
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: QueryServiceHelper.exists");
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("stand-in: QueryServiceHelper.queryDataSet");
    }
}
