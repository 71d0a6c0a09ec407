// Stand-in for the kd.bos platform: a picture property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PictureProp implements IDataEntityProperty {
    private final String name;
    private final String displayName;

    public PictureProp(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
