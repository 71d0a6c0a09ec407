// Stand-in for the kd.bos platform: flat queries over entities.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataSets;
import kd.bos.stub.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return Store.queryPrimaryKeys(entityName, filters, orderBy, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.queryPrimaryKeys(entityName, filters, null, 1).isEmpty();
    }

    /**
     * algoKey is ignored in this stub, which builds the DataSet in memory from the stored rows,
     * unlike the platform, which takes the key as the name of the query's DataSet.
     */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return DataSets.select(selectFields, Store.queryRows(entityName, new ArrayList<>(DataSets.paths(selectFields)), filters, orderBy));
    }
}
