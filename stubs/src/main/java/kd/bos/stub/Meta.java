// Stand-in for the kd.bos platform: loads entity metadata from metadata/<number>.json on the classpath.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;

/**
 * File format: {"number": "x", "pk": "long"|"text", "bill": false, "alias": "t_x", "fields": {key: spec}, ...}.
 * A spec is a kind name or {"type": kind, "name": display name, "alias": column, "default": value,
 * "entity": referenced entity (basedata, mulbasedata; "entity.entry.subentry" for entry rows),
 * "fields": {...} (entry)}. Every entity gets "id", every entry row "id" and "seq". Other keys
 * (such as "form") are kept in {@link #json} for other readers.
 */
public final class Meta {
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Meta() {
    }

    /** Registers (or replaces) the metadata of one entity given as JSON text. */
    public static void register(String json) {
        JSONObject meta = JSON.parseObject(json, Feature.OrderedField);
        String number = meta.getString("number");
        JSONS.put(number, meta);
        TYPES.remove(number);
    }

    /** The raw metadata of an entity or form, or null when there is none. */
    public static JSONObject json(String number) {
        JSONObject meta = JSONS.get(number);
        if (meta == null && number != null) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
                if (in == null) {
                    return null;
                }
                meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            JSONS.put(number, meta);
        }
        return meta;
    }

    public static MainEntityType type(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject meta = json(number);
            if (meta == null || !meta.containsKey("fields")) {
                throw new KDBizException("No metadata of entity " + number);
            }
            type = meta.getBooleanValue("bill") ? new BillEntityType(number) : new MainEntityType(number);
            type.setAlias(meta.containsKey("alias") ? meta.getString("alias") : "t_" + number);
            type.getProperties().add(new FieldProp("id", "id", "fid", "id", isTextPk(number) ? "" : 0L));
            addFields(type, meta.getJSONObject("fields"));
            TYPES.put(number, type);
        }
        return type;
    }

    public static boolean isTextPk(String number) {
        JSONObject meta = json(number.split("\\.")[0]);
        return number.indexOf('.') < 0 && meta != null && "text".equals(meta.getString("pk"));
    }

    /** The type of a referenced entity, or of entry rows for "entity.entry.subentry". */
    public static DynamicObjectType refType(String baseEntityId) {
        String[] parts = baseEntityId.split("\\.");
        DynamicObjectType type = type(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            type = ((EntryProp) type.getProperty(parts[i])).getDynamicCollectionItemPropertyType();
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue() : new JSONObject();
            String kind = field.getValue() instanceof String ? (String) field.getValue() : spec.getString("type");
            String display = spec.containsKey("name") ? spec.getString("name") : key;
            String alias = spec.containsKey("alias") ? spec.getString("alias") : "f" + key;
            String entity = spec.getString("entity");
            type.getProperties().add(property(key, kind, display, alias, entity, spec));
        }
    }

    private static IDataEntityProperty property(String key, String kind, String display, String alias, String entity, JSONObject spec) {
        switch (kind) {
            case "entry":
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.getProperties().add(new FieldProp("id", "id", "fentryid", "id", 0L));
                rowType.getProperties().add(new FieldProp("seq", "seq", "fseq", "integer", 0));
                addFields(rowType, spec.getJSONObject("fields"));
                return new EntryProp(key, display, alias, rowType);
            case "basedata":
                return new BasedataProp(key, display, alias, entity);
            case "mulbasedata":
                DynamicObjectType mulType = new DynamicObjectType(key);
                mulType.getProperties().add(new FieldProp("pkid", "pkid", "fpkid", "id", 0L));
                mulType.getProperties().add(new BasedataProp("fbasedataid", display, "fbasedataid", entity));
                mulType.getProperties().add(new FieldProp("fbasedataid_id", "fbasedataid_id", "fbasedataid", "refid", null));
                return new MulBasedataProp(key, display, alias, entity, mulType);
            case "picture":
                return new PictureProp(key, display, alias);
            default:
                return new FieldProp(key, display, alias, kind, defaultValue(kind, spec.get("default")));
        }
    }

    /** A field's default as stored (Store.coerce); a translatable text without one has none. */
    private static Object defaultValue(String kind, Object value) {
        if ("multext".equals(kind)) {
            return value == null ? null : new OrmLocaleValue(value.toString());
        }
        return Store.coerce(kind, value);
    }
}
