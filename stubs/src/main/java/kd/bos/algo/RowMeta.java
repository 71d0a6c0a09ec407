// Stand-in for the kd.bos platform: the fields of a data set row.
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }
}
