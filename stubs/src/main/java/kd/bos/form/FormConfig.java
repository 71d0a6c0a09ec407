// Stand-in for the kd.bos platform: runtime configuration of a form.
package kd.bos.form;

public class FormConfig {
    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
