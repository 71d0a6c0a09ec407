// Stand-in for the kd.bos platform: loading whole data entities.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        throw new UnsupportedOperationException("stand-in: BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        throw new UnsupportedOperationException("stand-in: BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: BusinessDataServiceHelper.loadSingleFromCache");
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        throw new UnsupportedOperationException("stand-in: BusinessDataServiceHelper.load");
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: BusinessDataServiceHelper.load");
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("stand-in: BusinessDataServiceHelper.load");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: BusinessDataServiceHelper.loadFromCache");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: BusinessDataServiceHelper.loadFromCache");
    }
}
