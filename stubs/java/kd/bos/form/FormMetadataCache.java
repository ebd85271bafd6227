// Stand-in for the host platform's form metadata cache: a form's config comes from its view file (entity) and
// its "bos_formmeta" row (the number of its app: the row's "bizappid" read as a "bos_devportal_bizapp" id; its
// caption: the row's name, else the form id).
package kd.bos.form;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        List<DynamicObject> forms = Store.find("bos_formmeta", new QFilter("number", "=", formId));
        DynamicObject app = forms.isEmpty() ? null : Store.byId("bos_devportal_bizapp", forms.get(0).get("bizappid"));
        return new FormConfig(Host.entityOf(formId), app == null ? null : app.getString("number"),
                forms.isEmpty() ? formId : forms.get(0).getString("name"));
    }

    /** The config of the list that shows a bill form's rows: the bill form's own config, whose list form is bos_list. */
    public static FormConfig getListFormConfig(String billFormId) {
        return getFormConfig(billFormId);
    }
}
