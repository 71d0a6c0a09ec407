// Stand-in for the kd.bos platform: builds the filter columns of an entity.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FormTreeBuilder {
    /** One column per field (entry fields included): fieldName and caption. */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty field : entityType.getAllFields().values()) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", field.getName());
            column.put("caption", field.getDisplayName());
            columns.add(column);
        }
        return columns;
    }
}
