// Stand-in for the kd.bos platform: a data set being grouped and aggregated.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet max(String field);

    GroupbyDataSet count(String alias);

    DataSet finish();
}
