// Stand-in for the kd.bos platform: lookup of form configurations.
package kd.bos.form;

import kd.bos.stub.FormMeta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormMeta meta = FormMeta.get(formId);
        FormConfig config = new FormConfig();
        config.setEntityTypeId(meta == null ? formId : meta.entity);
        return config;
    }
}
