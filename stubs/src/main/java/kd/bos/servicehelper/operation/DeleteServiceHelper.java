// Stand-in for the kd.bos platform: deleting data entities.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: DeleteServiceHelper.delete");
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        throw new UnsupportedOperationException("stand-in: DeleteServiceHelper.delete");
    }
}
