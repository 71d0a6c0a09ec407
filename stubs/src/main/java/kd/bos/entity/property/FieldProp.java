// Stand-in for the kd.bos platform: a field property (kind and default value from the metadata).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String displayName;
    private final String alias;
    private final String kind;
    private final Object defaultValue;

    public FieldProp(String name, String displayName, String alias, String kind, Object defaultValue) {
        this.name = name;
        this.displayName = displayName;
        this.alias = alias;
        this.kind = kind;
        this.defaultValue = defaultValue;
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

    /** Stand-in: text, integer, long, decimal, boolean, date, combo, createtime, modifytime, id, entryid ... */
    public String getKind() {
        return kind;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
