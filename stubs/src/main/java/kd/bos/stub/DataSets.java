// Stand-in for the kd.bos platform: in-memory data sets (rows as Object[] with a RowMeta).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class DataSets {

    private DataSets() {
    }

    /** A data set over the given rows (each with one value per field of the meta). */
    public static DataSet of(RowMeta meta, List<Object[]> rows) {
        return new Mem(meta, new ArrayList<>(rows));
    }

    /** The plain paths a select list references, e.g. {@code id} for {@code tochar(id) as dimension}. */
    public static Set<String> paths(String selectFields) {
        Set<String> paths = new LinkedHashSet<>();
        Expr.list(selectFields).forEach(e -> paths.addAll(e.paths));
        return paths;
    }

    /** Evaluates a select list over rows keyed by path; each field is named by its alias or its path. */
    public static DataSet select(String selectFields, List<Map<String, Object>> rows) {
        List<Expr> items = Expr.list(selectFields);
        List<Object[]> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            out.add(items.stream().map(e -> e.eval(row::get)).toArray());
        }
        return new Mem(meta(items, out, null), out);
    }

    private static final List<DataType> NUMERIC = List.of(DataType.IntegerType, DataType.LongType, DataType.BigDecimalType);

    /**
     * Field types: the widest number type (else the first type) of the values, else the source field of a plain
     * path, else a constant's. Numbers of a column are converted to its type.
     */
    private static RowMeta meta(List<Expr> items, List<Object[]> rows, RowMeta source) {
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            Expr e = items.get(i);
            DataType type = null;
            for (Object[] r : rows) {
                DataType t = r[i] == null ? null : Expr.typeOf(r[i]);
                if (t != null && (type == null || NUMERIC.contains(type) && NUMERIC.indexOf(t) > NUMERIC.indexOf(type))) {
                    type = t;
                }
            }
            int src = source == null || e.path == null ? -1 : source.getFieldIndex(e.path);
            if (type == null && src >= 0) {
                type = source.getFields()[src].getDataType();
            }
            fields[i] = new Field(e.name, type != null ? type : Expr.typeOf(e.eval(p -> null)));
            for (Object[] r : rows) {
                if (r[i] instanceof Number && NUMERIC.contains(type) && Expr.typeOf(r[i]) != type) {
                    BigDecimal d = Expr.dec(r[i]);
                    r[i] = type == DataType.IntegerType ? (Object) d.intValue() : type == DataType.LongType ? d.longValue() : d;
                }
            }
        }
        return new RowMeta(fields);
    }

    private static Function<String, Object> env(RowMeta meta, Object[] row) {
        return name -> {
            int i = meta.getFieldIndex(name);
            if (i < 0) {
                throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(meta.getFieldNames()));
            }
            return row == null ? null : row[i];
        };
    }

    private static List<Object[]> rows(DataSet ds) {
        // Only data sets built by this class carry a row list, so union, join and group-by here
        // refuse any other DataSet implementation.
        if (!(ds instanceof Mem)) {
            throw new IllegalArgumentException("not an in-memory data set");
        }
        return ((Mem) ds).rows;
    }

    /** Join and group key of a value: numbers by value, so 100L, 100 and "100" meet. */
    private static Object key(Object v) {
        return v instanceof Number ? Expr.dec(v).stripTrailingZeros().toPlainString() : v;
    }

    private static final class Mem implements DataSet {
        private final RowMeta meta;
        private final List<Object[]> rows;

        Mem(RowMeta meta, List<Object[]> rows) {
            this.meta = meta;
            this.rows = rows;
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public Iterator<Row> iterator() {
            Iterator<Object[]> it = rows.iterator();
            return new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return new R(meta, it.next());
                }

                @Override
                public void remove() {
                    it.remove();
                }
            };
        }

        @Override
        public DataSet union(DataSet other) {
            List<Object[]> more = rows(other);
            if (other.getRowMeta().getFieldNames().length != meta.getFieldNames().length) {
                throw new IllegalArgumentException("union of data sets with different field counts");
            }
            List<Object[]> all = new ArrayList<>(rows);
            all.addAll(more);
            return new Mem(meta, all);
        }

        @Override
        public DataSet addField(String expression, String alias) {
            Expr e = Expr.one(expression);
            int n = meta.getFieldNames().length;
            List<Object[]> out = new ArrayList<>();
            List<Object[]> col = new ArrayList<>();
            for (Object[] r : rows) {
                Object[] a = Arrays.copyOf(r, n + 1);
                a[n] = e.eval(env(meta, r));
                out.add(a);
                col.add(new Object[]{a[n]});
            }
            Field[] fields = Arrays.copyOf(meta.getFields(), n + 1);
            fields[n] = new Field(alias, meta(List.of(e), col, meta).getFields()[0].getDataType());
            return new Mem(new RowMeta(fields), out);
        }

        @Override
        public DataSet select(String selectFields) {
            List<Expr> items = Expr.list(selectFields);
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : rows) {
                Function<String, Object> env = env(meta, r);
                out.add(items.stream().map(e -> e.eval(env)).toArray());
            }
            return new Mem(meta(items, out, meta), out);
        }

        @Override
        public DataSet where(String condition) {
            Expr e = Expr.one(condition);
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : rows) {
                if (Expr.truth(e.eval(env(meta, r)))) {
                    out.add(r);
                }
            }
            return new Mem(meta, out);
        }

        @Override
        public GroupbyDataSet groupBy(String[] groupFields) {
            return new Group(this, groupFields);
        }

        @Override
        public JoinDataSet join(DataSet right, JoinType joinType) {
            // A right side not built by this class fails here with a ClassCastException, not a
            // platform error.
            return new Join(this, (Mem) right, joinType);
        }
    }

    /**
     * Only max and count are available as aggregates in this stub, while the platform's group-by
     * also offers others such as sum and min.
     */
    private static final class Group implements GroupbyDataSet {
        private final Mem src;
        private final int[] keys;
        private final List<Field> fields = new ArrayList<>();
        private final List<Integer> maxOf = new ArrayList<>();

        Group(Mem src, String[] groupFields) {
            this.src = src;
            keys = new int[groupFields.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = index(groupFields[i]);
                fields.add(src.meta.getFields()[keys[i]]);
            }
        }

        private int index(String name) {
            int i = src.meta.getFieldIndex(name);
            if (i < 0) {
                throw new IllegalArgumentException("no field " + name);
            }
            return i;
        }

        @Override
        public GroupbyDataSet max(String field) {
            int i = index(field);
            maxOf.add(i);
            fields.add(src.meta.getFields()[i]);
            return this;
        }

        @Override
        public GroupbyDataSet count(String alias) {
            maxOf.add(-1);
            fields.add(new Field(alias, DataType.IntegerType));
            return this;
        }

        @Override
        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : src.rows) {
                List<Object> k = new ArrayList<>();
                for (int i : keys) {
                    k.add(key(r[i]));
                }
                Object[] acc = groups.computeIfAbsent(k, x -> {
                    Object[] a = new Object[fields.size()];
                    for (int i = 0; i < keys.length; i++) {
                        a[i] = r[keys[i]];
                    }
                    return a;
                });
                for (int j = 0; j < maxOf.size(); j++) {
                    int at = keys.length + j;
                    if (maxOf.get(j) < 0) {
                        acc[at] = acc[at] == null ? 1 : (Integer) acc[at] + 1;
                    } else {
                        Object v = r[maxOf.get(j)];
                        if (v != null && (acc[at] == null || Expr.compare(v, acc[at]) > 0)) {
                            acc[at] = v;
                        }
                    }
                }
            }
            return new Mem(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(groups.values()));
        }
    }

    private static final class Join implements JoinDataSet {
        private final Mem left;
        private final Mem right;
        private final JoinType type;
        private final List<String[]> ons = new ArrayList<>();
        private List<Expr> leftSel = List.of();
        private List<Expr> rightSel = List.of();

        Join(Mem left, Mem right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            ons.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            leftSel = Expr.list(String.join(",", leftFields));
            rightSel = rightFields == null || rightFields.length == 0 ? List.of() : Expr.list(String.join(",", rightFields));
            return this;
        }

        @Override
        public DataSet finish() {
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.rows) {
                Function<String, Object> le = env(left.meta, l);
                boolean matched = false;
                for (Object[] r : right.rows) {
                    Function<String, Object> re = env(right.meta, r);
                    if (ons.stream().allMatch(on -> le.apply(on[0]) != null && key(le.apply(on[0])).equals(key(re.apply(on[1]))))) {
                        matched = true;
                        out.add(row(le, re));
                    }
                }
                // Any join type other than LEFT runs as an inner join in this stub, so right and
                // full joins drop rows that the platform would keep.
                if (!matched && type == JoinType.LEFT) {
                    out.add(row(le, env(right.meta, null)));
                }
            }
            Field[] lf = meta(leftSel, List.of(), left.meta).getFields();
            Field[] rf = meta(rightSel, List.of(), right.meta).getFields();
            Field[] fields = Arrays.copyOf(lf, lf.length + rf.length);
            System.arraycopy(rf, 0, fields, lf.length, rf.length);
            return new Mem(new RowMeta(fields), out);
        }

        private Object[] row(Function<String, Object> le, Function<String, Object> re) {
            Object[] r = new Object[leftSel.size() + rightSel.size()];
            for (int i = 0; i < leftSel.size(); i++) {
                r[i] = leftSel.get(i).eval(le);
            }
            for (int i = 0; i < rightSel.size(); i++) {
                r[leftSel.size() + i] = rightSel.get(i).eval(re);
            }
            return r;
        }
    }

    private static final class R implements Row {
        private final RowMeta meta;
        private final Object[] values;

        R(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return env(meta, values).apply(field);
        }

        @Override
        public String getString(String field) {
            return Expr.str(get(field));
        }

        @Override
        public Long getLong(String field) {
            BigDecimal d = Expr.dec(get(field));
            return d == null ? null : d.longValue();
        }

        @Override
        public Integer getInteger(String field) {
            BigDecimal d = Expr.dec(get(field));
            return d == null ? null : d.intValue();
        }
    }
}
