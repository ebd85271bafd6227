// Stand-in for the host platform's form config.
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;
    private final String bizAppNumber;
    private final String caption;

    public FormConfig(String entityTypeId, String bizAppNumber, String caption) {
        this.entityTypeId = entityTypeId;
        this.bizAppNumber = bizAppNumber;
        this.caption = caption;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return new kd.bos.dataentity.entity.LocaleString(caption);
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    /** The list form that shows the form's rows: the stand-in shows every bill's rows in bos_list. */
    public String getListFormId() {
        return "bos_list";
    }

    /** The id of the form's app: the "bos_devportal_bizapp" row of its app number (null when it has none). */
    public String getAppId() {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> apps = bizAppNumber == null ? java.util.List.of()
                : kd.bos.standin.Store.find("bos_devportal_bizapp", new kd.bos.orm.query.QFilter("number", "=", bizAppNumber));
        return apps.isEmpty() ? null : apps.get(0).getString("id");
    }
}
