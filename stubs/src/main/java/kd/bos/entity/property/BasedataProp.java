// Stand-in for the kd.bos platform: a base data reference property.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String alias, String baseEntityId) {
        super(name, displayName, alias, "basedata", null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
