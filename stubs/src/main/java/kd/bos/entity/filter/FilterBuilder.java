// Stand-in for the kd.bos platform: turns a filter condition on an entity into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public void buildFilter() {
        throw new UnsupportedOperationException("stand-in: FilterBuilder.buildFilter");
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
