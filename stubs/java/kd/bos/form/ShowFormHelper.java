// Stand-in for the host platform's helper that makes show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A picker list of a bill form's rows (the style and approved-only flags change nothing in the stand-in). */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(billFormId, isMultiSelect);
    }

    /** A list of a bill form's rows to pick from (the F7 list form, as a lookup). */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        return p;
    }
}
