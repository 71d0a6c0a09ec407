// Stand-in for the kd.bos platform: a data entity holding property values by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Store;

public class DynamicObject extends DataEntityBase implements JSONAware {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                values.put(property.getName(), initial(property));
            }
        }
    }

    private static Object initial(IDataEntityProperty property) {
        if (property instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType());
        }
        if (property instanceof MulBasedataProp) {
            return new MulBasedataDynamicObjectCollection(((MulBasedataProp) property).getDynamicCollectionItemPropertyType());
        }
        return property instanceof FieldProp ? ((FieldProp) property).getDefaultValue() : null;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /**
     * Takes an "id" value, else "pkid"; the platform's DynamicObject reads its type's primary key
     * property instead.
     */
    @Override
    public Object getPkValue() {
        return values.containsKey("id") ? values.get("id") : values.get("pkid");
    }

    /**
     * A name not held gives null here, and set stores any name; the platform's DynamicObject
     * throws for a property its type does not declare.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    public Object get(int index) {
        String name = type != null
                ? type.getProperties().get(index).getName()
                : new ArrayList<>(values.keySet()).get(index);
        return get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return Store.num(get(name)).longValue();
    }

    public int getInt(String name) {
        return Store.num(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value != null) {
            String text = value.toString().trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return false;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(Store.num(value).toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    /** As fastjson writes it: an object keyed by property name. */
    @Override
    public String toJSONString() {
        return JSON.toJSONString(values);
    }
}
