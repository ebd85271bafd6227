// Stand-in for the host platform's form metadata cache: a form's config comes from its view file.
package kd.bos.form;

import kd.bos.standin.Host;

public class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(Host.entityOf(formId));
    }
}
