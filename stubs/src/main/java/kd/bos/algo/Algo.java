// Stand-in for the kd.bos platform: entry point of the in-memory data set engine.
package kd.bos.algo;

public abstract class Algo {

    public static Algo create(String algoKey) {
        throw new UnsupportedOperationException("stand-in: Algo.create");
    }

    public abstract DataSetBuilder createDataSetBuilder(RowMeta rowMeta);
}
