// Stand-in for the kd.bos platform: a query filter (property, operator, value) with and/or nesting.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();
    private String joinEntityProperty;
    private QFilter joinFilter;

    public record Nest(String op, QFilter filter) {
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

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Nest> getNests() {
        return nests;
    }

    public String getJoinEntityProperty() {
        return joinEntityProperty;
    }

    public QFilter getJoinFilter() {
        return joinFilter;
    }

    /** Stand-in format: {"property": p, "cp": op, "value": v, "nests": [{"op": "and"|"or", "filter": {...}}]}. */
    public static QFilter fromSerializedString(String serialized) {
        return fromJson(JSON.parseObject(serialized));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        JSONArray nested = json.getJSONArray("nests");
        for (int i = 0; nested != null && i < nested.size(); i++) {
            JSONObject nest = nested.getJSONObject(i);
            filter.nests.add(new Nest(nest.getString("op"), fromJson(nest.getJSONObject("filter"))));
        }
        return filter;
    }
}
