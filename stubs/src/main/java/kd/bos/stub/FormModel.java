// Stand-in for the kd.bos platform: the data model of an open form (header values, entries with current rows).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    /** field or entry key → the entry holding it (null: header). */
    private final Map<String, String> owner = new HashMap<>();
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** While new data is created (afterCreateNewData) value changes raise no events. */
    boolean initializing;

    FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        index(type, null);
    }

    private void index(DynamicObjectType rowType, String entry) {
        DataEntityPropertyCollection props = rowType.getProperties();
        for (IDataEntityProperty property : props) {
            owner.put(property.getName(), entry);
            properties.put(property.getName(), property);
            if (property instanceof EntryProp) {
                index(((EntryProp) property).getDynamicCollectionItemPropertyType(), property.getName());
            }
        }
    }

    void createNewData() {
        data = BusinessDataServiceHelper.newDynamicObject(type.getName());
    }

    void load(Object pk) {
        data = BusinessDataServiceHelper.loadSingle(pk, type.getName());
    }

    public DynamicObjectType getType() {
        return type;
    }

    public IDataEntityProperty getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored here, and the same object as getDataEntity() is always
     * returned; in the platform, passing true makes sure the entry rows are loaded into the
     * returned data entity.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The row object holding key at row/parentRow (the header for header fields), or null. */
    private DynamicObject holder(String key, int row, int parentRow) {
        String entry = owner.get(key);
        return entry == null ? data : getEntryRowEntity(entry, row, parentRow);
    }

    private DynamicObjectCollection rows(String entry, int parentRow) {
        String parent = owner.get(entry);
        if (parent == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObjectCollection parents = rows(parent, getEntryCurrentRowIndex(owner.get(parent)));
        return parentRow >= 0 && parentRow < parents.size()
                ? parents.get(parentRow).getDynamicObjectCollection(entry) : new DynamicObjectCollection();
    }

    private int current(String key) {
        String entry = owner.get(key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    private int currentParent(String key) {
        String entry = owner.get(key);
        String parent = entry == null ? null : owner.get(entry);
        return parent == null ? 0 : getEntryCurrentRowIndex(parent);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, current(key), currentParent(key));
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, currentParent(key));
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        DynamicObject holder = holder(key, row, parentRow);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, current(key), currentParent(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, currentParent(key));
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        view.roundTrip(() -> set(key, value, row, parentRow));
    }

    private void set(String key, Object value, int row, int parentRow) {
        DynamicObject holder = holder(key, row, parentRow);
        if (holder == null) {
            return;
        }
        Object old = holder.get(key);
        Object newValue = convert(key, value);
        holder.set(key, newValue);
        if (!initializing && !same(old, newValue)) {
            view.fire(p -> p.propertyChanged(new PropertyChangedArgs(properties.get(key), new ChangeData(row, old, newValue))));
        }
    }

    @Override
    public void initValue(String key, Object value) {
        DynamicObject holder = holder(key, current(key), currentParent(key));
        if (holder != null) {
            holder.set(key, convert(key, value));
        }
    }

    /** Base data takes an object or its pk (then loaded), mul-basedata a list of them; text takes any value's text; null numbers and flags take the default. */
    private Object convert(String key, Object value) {
        IDataEntityProperty property = properties.get(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId());
        }
        if (property instanceof MulBasedataProp) {
            MulBasedataProp mul = (MulBasedataProp) property;
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(mul.getDynamicCollectionItemPropertyType());
            Collection<?> items = value == null ? List.of() : value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            for (Object item : items) {
                DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item
                        : BusinessDataServiceHelper.loadSingle(item, mul.getBaseEntityId());
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", ref);
                row.set("fbasedataid_id", ref.getPkValue());
            }
            return rows;
        }
        if (property instanceof FieldProp) {
            FieldProp field = (FieldProp) property;
            if (value == null && !(field.getDefaultValue() instanceof String)) {
                return field.getDefaultValue();
            }
            if ("multext".equals(field.getKind()) && value instanceof String) {
                return new OrmLocaleValue((String) value);
            }
            if (("text".equals(field.getKind()) || "combo".equals(field.getKind())) && value != null) {
                return value.toString();
            }
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, current(entryKey));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        DynamicObjectCollection rows = rows(entryKey, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        if (getEntryCurrentRowIndex(entryKey) != row) {
            owner.forEach((child, entry) -> {
                if (entryKey.equals(entry) && properties.get(child) instanceof EntryProp) {
                    currentRows.remove(child);
                }
            });
        }
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /**
     * Adding a row here gives plug-ins no afterAddRow event and only renumbers seq, whereas the
     * platform's data model notifies its change listeners after new entry rows are created.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        renumber(rows);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] created = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            created[i] = createNewEntryRow(entryKey);
        }
        return created;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    /**
     * Rows are removed here without any beforeDeleteRow or afterDeleteRow event reaching plug-ins,
     * unlike the platform's data model, which notifies its change listeners around an entry row
     * delete.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < coll.size(); i++) {
            order.add(i);
        }
        Arrays.stream(rows).forEach(r -> order.remove(Integer.valueOf(r)));
        reorderCards(entryKey, order);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < coll.size()) {
                coll.remove(sorted[i]);
            }
        }
        renumber(coll);
        currentRows.put(entryKey, Math.max(0, Math.min(getEntryCurrentRowIndex(entryKey), coll.size() - 1)));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        reorderCards(entryKey, List.of());
    }

    /** A card entry keeps each row's child visibility and custom properties with its row. */
    private void reorderCards(String entryKey, List<Integer> order) {
        if (view.meta.control(entryKey) != null && view.getControl(entryKey) instanceof CardEntry) {
            ((CardEntry) view.getControl(entryKey)).reorder(order);
        }
    }

    /** Moves row of entryKey to index to; the moved row becomes the current row. */
    void moveEntryRow(String entryKey, int row, int to) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < coll.size(); i++) {
            order.add(i);
        }
        order.add(to, order.remove(row));
        reorderCards(entryKey, order);
        coll.add(to, coll.remove(row));
        renumber(coll);
        currentRows.put(entryKey, to);
    }

    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType() == null || rows.getDynamicObjectType().getProperty("seq") == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
