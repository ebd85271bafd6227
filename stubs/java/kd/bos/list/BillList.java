// Stand-in for the host platform's list grid: holds the rows the user selected (the runner's select step, or
// its event step "select=<id>" on a grid inside a form). A grid inside a form lists its view's entity: refresh
// prints the rows its filters (and a plug-in's data provider) give.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    private final java.util.List<kd.bos.list.events.CreateListDataProviderListener> providerListeners = new java.util.ArrayList<>();
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private kd.bos.entity.datamodel.ListSelectedRow currentRow;

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The rows shown: the data provider's (a plug-in's, when one hands it in). */
    public void refresh() {
        kd.bos.form.events.BeforeCreateListDataProviderArgs e = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        providerListeners.forEach(l -> l.createListDataProvider(e));
        kd.bos.mvc.list.ListDataProvider provider = e.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider() : e.getListDataProvider();
        provider.setQuery(getView().getEntityId(), new java.util.ArrayList<>(filterParameter.getQFilters()));
        kd.bos.standin.Out.print(getView(), getKey() + " rows: " + kd.bos.standin.Out.json(provider.getData(0, Integer.MAX_VALUE)));
    }

    public kd.bos.mvc.list.ListModel getListModel() {
        return new kd.bos.mvc.list.ListModel();
    }

    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    @Override
    public void fireEvent(String name, String args) {
        if (!"select".equals(name)) {
            super.fireEvent(name, args);
            return;
        }
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.standin.Store.byId(getView().getEntityId(), args);
        currentRow = row == null ? null : new kd.bos.entity.datamodel.ListSelectedRow(row.getPkValue(), row.getString("number"), row.getString("name"));
    }
}
