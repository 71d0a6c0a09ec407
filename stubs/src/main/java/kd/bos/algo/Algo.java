// Stand-in for the kd.bos platform: entry point of the in-memory data set engine.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.DataSets;

public abstract class Algo {

    public static Algo create(String algoKey) {
        return new Algo() {
            @Override
            public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
                List<Object[]> rows = new ArrayList<>();
                return new DataSetBuilder() {
                    @Override
                    public DataSetBuilder append(Object[] values) {
                        if (values.length != rowMeta.getFields().length) {
                            throw new IllegalArgumentException("row has " + values.length + " values, meta "
                                    + rowMeta.getFields().length);
                        }
                        rows.add(values.clone());
                        return this;
                    }

                    @Override
                    public DataSet build() {
                        return DataSets.of(rowMeta, rows);
                    }
                };
            }
        };
    }

    public abstract DataSetBuilder createDataSetBuilder(RowMeta rowMeta);
}
