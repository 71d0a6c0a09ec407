// Stand-in for the kd.bos platform: builds the filter columns of an entity.
package kd.bos.metadata.treebuilder;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class FormTreeBuilder {
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        throw new UnsupportedOperationException("stand-in: FormTreeBuilder.buildFilterColumns");
    }
}
