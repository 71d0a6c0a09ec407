// Stand-in for the kd.bos platform: the form part ("form") of a metadata JSON file on the classpath.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    public final String modelType;
    /** Entity whose data the form edits: "entity", else the form's own fields. */
    public final String entity;
    public final List<String> plugins;
    /** control key → {"kind": ..., "op": bound operation, "items": toolbar item → operation}. */
    public final JSONObject controls;
    /** operation key → {"type": ..., "entry": entry key, "plugins": [...]}. */
    public final JSONObject operations;
    /** for a report: {"plugin": list data plug-in, "columns": {key: referenced entity or ""}}. */
    public final JSONObject report;

    private FormMeta(String formId, JSONObject file) {
        JSONObject form = file.getJSONObject("form");
        this.modelType = form.getString("model");
        this.entity = form.containsKey("entity") ? form.getString("entity") : formId;
        this.plugins = form.containsKey("plugins") ? form.getJSONArray("plugins").toJavaList(String.class) : new ArrayList<>();
        this.controls = orEmpty(form.getJSONObject("controls"));
        this.operations = orEmpty(form.getJSONObject("operations"));
        this.report = form.getJSONObject("report");
    }

    private static JSONObject orEmpty(JSONObject object) {
        return object == null ? new JSONObject() : object;
    }

    /** The form metadata of formId, or null when there is no such form. */
    public static FormMeta get(String formId) {
        if (formId == null) {
            return null;
        }
        FormMeta meta = CACHE.get(formId);
        if (meta == null) {
            JSONObject file = Meta.json(formId);
            if (file == null || !file.containsKey("form")) {
                return null;
            }
            meta = new FormMeta(formId, file);
            CACHE.put(formId, meta);
        }
        return meta;
    }

    public JSONObject control(String key) {
        Object value = controls.get(key);
        if (value instanceof String) {
            JSONObject control = new JSONObject();
            control.put("kind", value);
            return control;
        }
        return (JSONObject) value;
    }

    public JSONObject operation(String key) {
        return operations.getJSONObject(key);
    }

    public static <T> T newInstance(String className) {
        try {
            @SuppressWarnings("unchecked")
            T instance = (T) Class.forName(className).getDeclaredConstructor().newInstance();
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
