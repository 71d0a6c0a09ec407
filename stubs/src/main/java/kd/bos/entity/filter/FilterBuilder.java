// Stand-in for the kd.bos platform: turns a filter condition on an entity into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    /** The rows ANDed: field, compare type as the operator ("=", "like", "in" ...), value (the list for in / not in). */
    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            if (!entityType.getAllFields().containsKey(row.getFieldName())) {
                throw new KDBizException("No field " + row.getFieldName() + " in " + entityType.getName());
            }
            String cp = row.getCompareType().trim().toLowerCase();
            Object value = cp.endsWith("in") ? row.getValue() : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter filter = new QFilter(row.getFieldName(), cp, value);
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
