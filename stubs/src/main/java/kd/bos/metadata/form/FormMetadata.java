// Stand-in for the kd.bos platform: design metadata of a form.
package kd.bos.metadata.form;

public class FormMetadata {
    private String modelType;

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
