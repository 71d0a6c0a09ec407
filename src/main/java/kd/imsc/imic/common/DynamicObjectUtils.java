/*
 * Null-tolerant readers of long fields from a DynamicObject, returning 0 when the object is null,
 * its type does not declare the property, or the value is null.
 */
package kd.imsc.imic.common;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    private DynamicObjectUtils(){}

    public static long getLong(DynamicObject item, String key) {
        if (item == null) return 0L;
        if (!item.getDynamicObjectType().getProperties().containsKey(key)) return 0L;
        if (item.get(key) == null) return 0L;
        return item.getLong(key);
    }

    public static long getPkValue(DynamicObject item) {
        return getLong(item, CommonConst.ID);
    }

}
