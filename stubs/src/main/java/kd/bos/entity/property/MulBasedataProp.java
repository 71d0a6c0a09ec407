// Stand-in for the kd.bos platform: a multi-select base data property (rows pkid, fbasedataid, fbasedataid_id).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private final String baseEntityId;
    private final DynamicObjectType rowType;

    public MulBasedataProp(String name, String displayName, String alias, String baseEntityId, DynamicObjectType rowType) {
        super(name, displayName, alias, "mulbasedata", null);
        this.baseEntityId = baseEntityId;
        this.rowType = rowType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return rowType;
    }
}
