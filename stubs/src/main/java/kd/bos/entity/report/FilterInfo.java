// Stand-in for the kd.bos platform: the filter values of a report query, by key.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class FilterInfo {

    private final Map<String, Object> values = new HashMap<>();

    public void addFilterItem(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = values.get(key);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }
}
