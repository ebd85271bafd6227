// Stand-in for the host platform's list view (the stand-in's list view under the host's name).
package kd.bos.mvc.list;

import kd.bos.list.ListShowParameter;
import kd.bos.standin.StandinListView;
import kd.bos.standin.StandinView;
import kd.bos.standin.ViewMeta;

public class ListView extends StandinListView {
    public ListView(ViewMeta meta, ListShowParameter parameter, StandinView parent) {
        super(meta, parameter, parent);
    }

    /** The bill form whose rows the list shows. */
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
