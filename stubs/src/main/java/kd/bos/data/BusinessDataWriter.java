// Stand-in for the kd.bos platform: low-level writer of data entities.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("stand-in: BusinessDataWriter.save");
    }
}
