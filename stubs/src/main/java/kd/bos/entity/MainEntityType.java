// Stand-in for the kd.bos platform: type of a main entity (bill, base data ...).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(getProperties(), fields);
        return fields;
    }

    private static void collectFields(DataEntityPropertyCollection properties, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                if (rowType != null) {
                    collectFields(rowType.getProperties(), fields);
                }
            } else {
                fields.put(property.getName(), property);
            }
        }
    }
}
