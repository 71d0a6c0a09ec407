// Stand-in for the kd.bos platform: low-level writer of data entities.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }
}
