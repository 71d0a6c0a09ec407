// Stand-in for the kd.bos platform: a query filter (property, operator, value) with and/or nesting.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();
    private String joinEntityProperty;
    private QFilter joinFilter;

    private record Nest(String op, QFilter filter) {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static QFilter join(String property, String joinEntityProperty, QFilter joinFilter) {
        QFilter filter = new QFilter(property, QCP.in, null);
        filter.joinEntityProperty = joinEntityProperty;
        filter.joinFilter = joinFilter;
        return filter;
    }

    public static QFilter fromSerializedString(String serialized) {
        throw new UnsupportedOperationException("stand-in: QFilter.fromSerializedString");
    }
}
