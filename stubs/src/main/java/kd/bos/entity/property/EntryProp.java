// Stand-in for the kd.bos platform: an entry (row collection) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final String displayName;
    private final String alias;
    private final DynamicObjectType rowType;

    public EntryProp(String name, String displayName, String alias, DynamicObjectType rowType) {
        this.name = name;
        this.displayName = displayName;
        this.alias = alias;
        this.rowType = rowType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public String getAlias() {
        return alias;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return rowType;
    }
}
