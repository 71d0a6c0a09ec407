// Stand-in for the kd.bos platform: saving data entities.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("stand-in: SaveServiceHelper.save");
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("stand-in: SaveServiceHelper.save");
    }
}
