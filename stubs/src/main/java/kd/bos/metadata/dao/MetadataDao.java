// Stand-in for the kd.bos platform: reads design metadata.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.FormMeta;
import kd.bos.stub.Meta;

public class MetadataDao {
    /** Stand-in: a form's id is its number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The form's metadata: its model type from the form part, else bill or base data for a plain entity. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMeta meta = FormMeta.get(id);
        JSONObject entity = Meta.json(id);
        FormMetadata form = new FormMetadata();
        form.setModelType(meta != null ? meta.modelType
                : entity == null ? null : entity.getBooleanValue("bill") ? "BillFormModel" : "BaseFormModel");
        return form;
    }
}
