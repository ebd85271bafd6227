// Stand-in for the host platform's list view interface.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    void refresh();

    kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows();
}
