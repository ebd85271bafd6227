// Stand-in for the host platform's mobile form view (a stand-in view of a form whose view file says mobile).
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.standin.StandinView;
import kd.bos.standin.ViewMeta;

public class MobileFormView extends StandinView {
    public MobileFormView(ViewMeta meta, FormShowParameter parameter, StandinView parent) {
        super(meta, parameter, parent);
    }

    public String getFormId() {
        return getFormShowParameter().getFormId();
    }
}
