// Stand-in for the kd.bos platform: the in-memory data store behind the load, query, save and delete helpers.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Rows are kept as copies with references held as primary keys. Loading gives new objects with
 * references resolved; querying gives flat rows, one per entry row along the entry paths used in
 * select, filter and order (left join).
 */
public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static long lastId = Integer.MAX_VALUE + 100L;

    private Store() {
    }

    /** Drops all stored data (for tests). */
    public static synchronized void reset() {
        TABLES.clear();
    }

    private static synchronized long newId() {
        return ++lastId;
    }

    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    // ---- writing

    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        Date now = new java.sql.Timestamp(System.currentTimeMillis()); // as the database gives it back: to the millisecond
        for (DynamicObject object : objects) {
            String entity = object.getDynamicObjectType().getName();
            prepare(object, now, Meta.isTextPk(entity));
            TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(key(entity, object.getPkValue()), copy(object));
            object.getDataEntityState().setFromDatabase(true);
        }
        return objects;
    }

    public static synchronized int delete(String entity, Object[] pks) {
        Map<Object, DynamicObject> table = TABLES.getOrDefault(entity, Collections.emptyMap());
        int count = 0;
        for (Object pk : pks) {
            count += table.remove(key(entity, pk)) == null ? 0 : 1;
        }
        return count;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        return delete(entity, queryPrimaryKeys(entity, filters, null, -1).toArray());
    }

    /** New ids, entry seq 1..n, stamped times, entry-id and mul-basedata id fields, on the saved object itself. */
    private static void prepare(DynamicObject object, Date now, boolean textPk) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getDynamicObjectType().getProperty("seq") != null) {
                        row.set("seq", ++seq);
                    }
                    prepare(row, now, false);
                }
            } else if (property instanceof FieldProp) {
                switch (((FieldProp) property).getKind()) {
                    case "id":
                        if (textPk ? value == null || "".equals(value) : num(value).longValue() == 0) {
                            object.set(name, textPk ? String.valueOf(newId()) : newId());
                        }
                        break;
                    case "modifytime":
                        object.set(name, now);
                        break;
                    case "createtime":
                        object.set(name, value == null ? now : value);
                        break;
                    case "entryid":
                        object.set(name, object.getPkValue());
                        break;
                    case "refid":
                        Object ref = object.get("fbasedataid");
                        object.set(name, ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
                        break;
                    default:
                }
            }
        }
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject raw = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if (raw.get(name) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) raw.get(name);
                if (value != null) {
                    ((Collection<?>) value).forEach(row -> rows.add(copy((DynamicObject) row)));
                }
            } else if (property instanceof BasedataProp) {
                raw.set(name, refKey(((BasedataProp) property).getBaseEntityId(), value));
            } else if (property instanceof FieldProp) {
                raw.set(name, coerce(((FieldProp) property).getKind(), value));
            }
        }
        return raw;
    }

    /** A field value as stored for its kind (also a field's default from the metadata). */
    static Object coerce(String kind, Object value) {
        switch (kind) {
            case "integer":
                return num(value).intValue();
            case "long":
            case "entryid":
                return num(value).longValue();
            case "decimal":
                return new BigDecimal(num(value).toString());
            case "boolean":
                return value instanceof Boolean ? value : value != null && eq(value, "1") || "true".equals(value);
            case "date":
            case "createtime":
            case "modifytime":
            case "id":
            case "refid":
                return value;
            default:
                return value == null ? "" : value.toString();
        }
    }

    public static Number num(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value == null || value.toString().isBlank() ? 0L : new BigDecimal(value.toString().trim());
    }

    /** A reference as it is stored: the pk in the referenced entity's pk type, null for none. */
    private static Object refKey(String entity, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0) {
            return null;
        }
        return key(entity, value);
    }

    private static Object key(String entity, Object pk) {
        if (pk == null || Meta.isTextPk(entity)) {
            return pk == null ? null : pk.toString();
        }
        return pk instanceof Number ? (Object) ((Number) pk).longValue()
                : NUMBER.matcher(pk.toString().trim()).matches() ? (Object) Long.parseLong(pk.toString().trim()) : pk;
    }

    /** A stored row of an entity, or an entry row for "entity.entry.subentry". */
    private static DynamicObject find(String entity, Object pk) {
        String[] path = entity.split("\\.");
        Map<Object, DynamicObject> table = TABLES.getOrDefault(path[0], Collections.emptyMap());
        if (path.length == 1) {
            return table.get(key(entity, pk));
        }
        for (DynamicObject header : table.values()) {
            DynamicObject row = findRow(header, path, 1, key(entity, pk));
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    private static DynamicObject findRow(DynamicObject owner, String[] path, int index, Object pk) {
        for (DynamicObject row : (DynamicObjectCollection) owner.get(path[index])) {
            DynamicObject found = index == path.length - 1 ? (pk.equals(row.getPkValue()) ? row : null) : findRow(row, path, index + 1, pk);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- loading whole objects

    public static synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        Set<DynamicObject> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, DynamicObject> context : select(entity, Collections.emptyList(), filters, orderBy)) {
            if (seen.add(context.get(""))) {
                result.add(materialize(context.get(""), 0));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static synchronized DynamicObject[] load(String entity, Object[] pks) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject raw = find(entity, pk);
            if (raw != null) {
                result.add(materialize(raw, 0));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static DynamicObject materialize(DynamicObject raw, int depth) {
        DynamicObject object = new DynamicObject(raw.getDynamicObjectType());
        for (IDataEntityProperty property : raw.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = raw.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.get(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(materialize(row, depth)));
            } else if (property instanceof BasedataProp) {
                object.set(name, reference(((BasedataProp) property).getBaseEntityId(), value, depth + 1));
            } else {
                object.set(name, value);
            }
        }
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }

    private static DynamicObject reference(String entity, Object pk, int depth) {
        if (pk == null) {
            return null;
        }
        DynamicObject raw = find(entity, pk);
        if (raw != null && depth < 5) {
            return materialize(raw, depth);
        }
        DynamicObject object = new DynamicObject(Meta.refType(entity));
        object.set("id", pk);
        return object;
    }

    // ---- flat queries

    /** Flat rows keyed by the given plain paths ("a.b.c", "name_id"): references give their pk. */
    public static synchronized List<Map<String, Object>> queryRows(String entity, List<String> paths, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, DynamicObject> context : select(entity, paths, filters, orderBy)) {
            Map<String, Object> row = new LinkedHashMap<>();
            paths.forEach(path -> row.put(path, resolve(context, path, false)));
            rows.add(row);
        }
        return rows;
    }

    public static synchronized List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Set<Object> pks = new LinkedHashSet<>();
        for (Map<String, DynamicObject> context : select(entity, Collections.emptyList(), filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(context.get("").getPkValue());
        }
        return new ArrayList<>(pks);
    }

    /** Query with a select list of "path" or "path as key" items. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            if (!item.isBlank()) {
                String[] parts = item.trim().split("(?i)\\s+as\\s+");
                paths.add(parts[0]);
                String key = parts[parts.length - 1];
                rowType.getProperties().add(new FieldProp(key, key, key, "query", null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, Object> values : queryRows(entity, paths, filters, orderBy)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < paths.size(); i++) {
                row.set(rowType.getProperties().get(i).getName(), values.get(paths.get(i)));
            }
            result.add(row);
        }
        return result;
    }

    /** Contexts (entry path → current row, "" → header) of the matching rows, ordered. */
    private static List<Map<String, DynamicObject>> select(String entity, Collection<String> paths, QFilter[] filters, String orderBy) {
        Set<String> used = new LinkedHashSet<>(paths);
        List<QFilter> active = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                active.add(filter);
                collect(filter, used);
            }
        }
        List<String[]> orders = new ArrayList<>();
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            if (!item.isBlank()) {
                orders.add(item.trim().split("\\s+"));
                used.add(orders.get(orders.size() - 1)[0]);
            }
        }
        Set<String> entryPaths = new LinkedHashSet<>();
        used.forEach(path -> entryPaths.addAll(entryPaths(Meta.type(entity), path)));
        List<String> expand = new ArrayList<>(entryPaths);
        expand.sort(Comparator.comparingInt(path -> path.split("\\.").length));

        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject header : TABLES.getOrDefault(entity, Collections.emptyMap()).values()) {
            Map<String, DynamicObject> context = new HashMap<>();
            context.put("", header);
            contexts.add(context);
        }
        for (String entryPath : expand) {
            int dot = entryPath.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                DynamicObject owner = (DynamicObject) resolve(context, dot < 0 ? "" : entryPath.substring(0, dot), true);
                Object rows = owner == null ? null : owner.get(entryPath.substring(dot + 1));
                List<DynamicObject> list = rows == null || ((Collection<?>) rows).isEmpty()
                        ? Collections.singletonList(null) : (DynamicObjectCollection) rows;
                for (DynamicObject row : list) {
                    Map<String, DynamicObject> joined = new HashMap<>(context);
                    joined.put(entryPath, row);
                    next.add(joined);
                }
            }
            contexts = next;
        }
        contexts.removeIf(context -> !active.stream().allMatch(filter -> test(filter, context)));
        contexts.sort((x, y) -> {
            for (String[] order : orders) {
                int result = compareNullsFirst(resolve(x, order[0], false), resolve(y, order[0], false));
                if (result != 0) {
                    return order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? -result : result;
                }
            }
            return 0;
        });
        return contexts;
    }

    private static void collect(QFilter filter, Set<String> used) {
        if (!isConstant(filter.getProperty())) {
            used.add(filter.getProperty());
        }
        filter.getNests().forEach(nest -> collect(nest.filter(), used));
    }

    /** The entry (and mul-basedata) paths a path runs through, following references. */
    private static List<String> entryPaths(DynamicObjectType type, String path) {
        List<String> result = new ArrayList<>();
        StringBuilder prefix = new StringBuilder();
        for (String segment : path.split("\\.")) {
            IDataEntityProperty property = type.getProperty(segment);
            prefix.append(prefix.length() == 0 ? "" : ".").append(segment);
            if (property instanceof EntryProp) {
                result.add(prefix.toString());
                type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            } else if (property instanceof MulBasedataProp) {
                result.add(prefix.toString());
                type = ((MulBasedataProp) property).getDynamicCollectionItemPropertyType();
            } else if (property instanceof BasedataProp) {
                type = Meta.refType(((BasedataProp) property).getBaseEntityId());
            } else {
                break;
            }
        }
        return result;
    }

    /** The value of a path in a context; references give their pk, or the stored row when asObject. */
    private static Object resolve(Map<String, DynamicObject> context, String path, boolean asObject) {
        if (context.containsKey(path)) {
            DynamicObject row = context.get(path);
            return asObject || row == null ? row : row.getDynamicObjectType().getProperty("fbasedataid") != null ? row.get("fbasedataid") : row.getPkValue();
        }
        String[] segments = path.split("\\.");
        int start = 0;
        DynamicObject current = context.get("");
        for (int i = segments.length - 1; i > 0; i--) {
            String prefix = String.join(".", Arrays.copyOf(segments, i));
            if (context.containsKey(prefix)) {
                current = context.get(prefix);
                start = i;
                break;
            }
        }
        if (start == 0 && current != null && segments.length > 1 && segments[0].equals(current.getDynamicObjectType().getName())
                && current.getDynamicObjectType().getProperty(segments[0]) == null) {
            start = 1; // a join's sub filter names its entity first: "entity.prop"
        }
        for (int i = start; i < segments.length && current != null; i++) {
            DynamicObjectType type = current.getDynamicObjectType();
            String segment = segments[i];
            IDataEntityProperty property = type.getProperty(segment);
            boolean last = i == segments.length - 1;
            if (property == null && segment.endsWith("_id") && type.getProperty(segment.substring(0, segment.length() - 3)) instanceof BasedataProp) {
                return last ? current.get(segment.substring(0, segment.length() - 3)) : null;
            }
            if (property == null) {
                throw new KDBizException("No property " + segment + " in " + type.getName() + " (path " + path + ")");
            }
            Object value = current.get(segment);
            if (property instanceof BasedataProp && (!last || asObject)) {
                current = value == null ? null : find(((BasedataProp) property).getBaseEntityId(), value);
                if (last) {
                    return current;
                }
            } else {
                return last ? value : null;
            }
        }
        return null;
    }

    // ---- filters and loose comparison

    private static boolean test(QFilter filter, Map<String, DynamicObject> context) {
        boolean result = testOne(filter, context);
        for (QFilter.Nest nest : filter.getNests()) {
            result = "or".equalsIgnoreCase(nest.op()) ? result || test(nest.filter(), context) : result && test(nest.filter(), context);
        }
        return result;
    }

    private static boolean testOne(QFilter filter, Map<String, DynamicObject> context) {
        String property = filter.getProperty();
        Object left = isConstant(property) ? constant(property) : resolve(context, property, false);
        Object right = filter.getValue();
        if (filter.getJoinEntityProperty() != null) {
            String join = filter.getJoinEntityProperty();
            int dot = join.indexOf('.');
            List<Object> values = new ArrayList<>();
            queryRows(join.substring(0, dot), List.of(join.substring(dot + 1)), new QFilter[] {filter.getJoinFilter()}, null)
                    .forEach(row -> values.add(row.values().iterator().next()));
            right = values;
        }
        return compare(left, filter.getCP(), right);
    }

    private static boolean compare(Object left, String cp, Object right) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return eq(left, right);
            // A null on either side counts as not equal here, so a row whose value is null passes
            // "!=" or "<>" unless the other side is null too; in SQL a comparison with NULL is
            // unknown, and such a row is left out.
            case "!=":
            case "<>":
                return !eq(left, right);
            case ">":
                return compareOrNull(left, right) > 0;
            case "<":
                return compareOrNull(left, right) < 0;
            case ">=":
                return norm(left) != null && norm(right) != null && compareOrNull(left, right) >= 0;
            case "<=":
                return norm(left) != null && norm(right) != null && compareOrNull(left, right) <= 0;
            case "in":
                return values(right).stream().anyMatch(value -> eq(left, value));
            // With a null on the left and no null among the values, noneMatch gives true, so the
            // row passes "not in"; in SQL, NULL NOT IN a list is unknown, and the row is left out.
            case "not in":
                return values(right).stream().noneMatch(value -> eq(left, value));
            case "like":
                return left != null && like(left.toString(), String.valueOf(right));
            // A null value passes "not like" here; in SQL, NULL NOT LIKE a pattern is unknown, and
            // the row is left out.
            case "not like":
                return left == null || !like(left.toString(), String.valueOf(right));
            default:
                throw new UnsupportedOperationException("stand-in: filter operator " + cp);
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean isConstant(String property) {
        return NUMBER.matcher(property.trim()).matches() || property.trim().startsWith("'");
    }

    private static Object constant(String property) {
        String text = property.trim();
        return text.startsWith("'") ? text.substring(1, text.length() - 1) : new BigDecimal(text);
    }

    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Character || value instanceof kd.bos.dataentity.entity.LocaleString ? value.toString() : value;
    }

    private static boolean eq(Object left, Object right) {
        Object a = norm(left);
        Object b = norm(right);
        return a == null || b == null ? a == b : compareOrNull(a, b) == 0;
    }

    /** Loose order: numbers and numeric text by value, dates by time, else trimmed text; 0 when either is null. */
    private static int compareOrNull(Object left, Object right) {
        Object a = norm(left);
        Object b = norm(right);
        if (a == null || b == null) {
            return 0;
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().trim().compareTo(b.toString().trim());
    }

    private static int compareNullsFirst(Object left, Object right) {
        return norm(left) == null || norm(right) == null ? Boolean.compare(norm(left) != null, norm(right) != null) : compareOrNull(left, right);
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof String && NUMBER.matcher(((String) value).trim()).matches() ? new BigDecimal(((String) value).trim()) : null;
    }
}
