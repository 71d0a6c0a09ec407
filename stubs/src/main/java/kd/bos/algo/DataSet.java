// Stand-in for the kd.bos platform: a set of rows that can be transformed and iterated.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {

    DataSet union(DataSet other);

    DataSet addField(String expression, String alias);

    JoinDataSet join(DataSet right, JoinType joinType);

    DataSet select(String selectFields);

    DataSet where(String condition);

    GroupbyDataSet groupBy(String[] groupFields);

    RowMeta getRowMeta();

    /** The rows are held in memory only, so there is nothing to release. */
    default void close() {
    }
}
