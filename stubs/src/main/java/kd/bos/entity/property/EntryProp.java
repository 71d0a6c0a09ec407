// Stand-in for the kd.bos platform: an entry (row collection) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType rowType;

    public EntryProp(String name, String displayName, String alias, DynamicObjectType rowType) {
        super(name, displayName, alias);
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return rowType;
    }
}
