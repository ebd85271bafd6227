// Stand-in for the host platform's form config.
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;
    private final String bizAppNumber;

    public FormConfig(String entityTypeId, String bizAppNumber) {
        this.entityTypeId = entityTypeId;
        this.bizAppNumber = bizAppNumber;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
