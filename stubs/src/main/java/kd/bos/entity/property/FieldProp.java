// Stand-in for the kd.bos platform: a field property (kind and default value from the metadata).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private final String kind;
    private final Object defaultValue;

    public FieldProp(String name, String displayName, String alias, String kind, Object defaultValue) {
        super(name, displayName, alias);
        this.kind = kind;
        this.defaultValue = defaultValue;
    }

    /** Stand-in: text, integer, long, decimal, boolean, date, combo, createtime, modifytime, id, entryid ... */
    public String getKind() {
        return kind;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
