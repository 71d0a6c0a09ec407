// Stand-in for the kd.bos platform: saving data entities.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }

    /**
     * The type argument is ignored in this stub, and each entity is saved by its own type, whereas
     * the platform's overload takes the type it is given.
     */
    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }
}
