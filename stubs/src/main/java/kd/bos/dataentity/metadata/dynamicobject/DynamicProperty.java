// Stand-in for the kd.bos platform: a property with its name, display name and alias.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String displayName;
    private final String alias;

    protected DynamicProperty(String name, String displayName, String alias) {
        this.name = name;
        this.displayName = displayName;
        this.alias = alias;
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
}
