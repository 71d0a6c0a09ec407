// Stand-in for the kd.bos platform: lookup of form configurations.
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        throw new UnsupportedOperationException("stand-in: FormMetadataCache.getFormConfig");
    }
}
