// Stand-in for the kd.bos platform: a base data reference property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {
    private final String name;
    private final String displayName;
    private final String alias;
    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String alias, String baseEntityId) {
        this.name = name;
        this.displayName = displayName;
        this.alias = alias;
        this.baseEntityId = baseEntityId;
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

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
