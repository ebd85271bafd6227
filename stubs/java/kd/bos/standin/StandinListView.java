// The host stand-in's list view: lists the store's rows of its entity that the list's filters, its tree
// node's filter and its plug-ins' setFilter filters hold for (through a plug-in's data provider when one hands
// it in); list plug-ins hear the toolbar's item clicks; the user selects rows (the runner's select step); operations act on
// the selected rows; a lookup list's OK button returns the selected rows to its opener.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class StandinListView extends StandinView implements kd.bos.list.IListView {
    private final ListShowParameter parameter;
    private List<DynamicObject> rows = new ArrayList<>();
    private List<QFilter> treeFilters = new ArrayList<>();

    protected StandinListView(ViewMeta meta, ListShowParameter parameter, StandinView parent) {
        super(meta, parameter, parent);
        this.parameter = parameter;
    }

    @Override
    public String label() {
        return parameter.getBillFormId() + ("bos_listf7".equals(parameter.getFormId()) ? ".f7" : ".list");
    }

    /** A list's entity id is its list form: bos_list, or bos_listf7 for a picker. */
    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    /** The list form's own controls (its list, toolbar and OK button) are there without a view file. */
    @Override
    protected String defaultControl(String key) {
        return "billlistap".equals(key) ? BillList.class.getName()
                : key.matches("toolbarap|btnok") ? Control.class.getName() : super.defaultControl(key);
    }

    @Override
    protected boolean open() {
        if (parameter.isLookUp()) {
            getControl("btnok").addClickListener(e -> {
                returnDataToParent(((BillList) getControl("billlistap")).getSelectedRows());
                close();
            });
        }
        return super.open();
    }

    @Override
    protected void bindData() {
        refresh();
        super.bindData();
    }

    /** The filter of the tree node a tree list shows. */
    public void setTreeFilters(List<QFilter> treeFilters) {
        this.treeFilters = new ArrayList<>(treeFilters);
    }

    /** A list plug-in hears its toolbar's item clicks. */
    @Override
    public void itemClick(String toolbar, String item) {
        getPlugins().forEach(p -> addItemClickListener("toolbarap", p));
        super.itemClick(toolbar, item);
    }

    /** Loads and prints the rows the filters hold for, through the data provider a plug-in may hand in. */
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.addAll(e.getQFilters());
        filters.addAll(ListService.schemeFilters(parameter.getCustomParam("filterSchemeId")));
        filters.addAll(treeFilters);
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        kd.bos.mvc.list.ListDataProvider provider = args.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider() : args.getListDataProvider();
        provider.setQuery(meta.entity, filters);
        rows = provider.getData(0, Integer.MAX_VALUE);
        Out.print(this, "rows: " + rows.stream().map(r -> String.valueOf(r.getPkValue())).collect(Collectors.joining(", ", "[", "]")));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    /** The user selects rows by id. */
    public void select(List<Object> pks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        pks.forEach(pk -> selected.add(new ListSelectedRow(pk)));
        ((BillList) getControl("billlistap")).setSelectedRows(selected);
    }

    private List<DynamicObject> selectedRows() {
        List<DynamicObject> selected = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) getControl("billlistap")).getSelectedRows()) {
            DynamicObject stored = Store.byId(meta.entity, row.getPrimaryKeyValue());
            if (stored != null) {
                selected.add((DynamicObject) Values.copy(stored));
            }
        }
        return selected;
    }

    /** Operations on the selected rows: save and submit validate and store them, delete, enable and disable change them. */
    @Override
    protected boolean execute(String opKey, String type) {
        boolean ok = true;
        if (type.startsWith("save") || "submit".equals(type)) {
            ok = validateAndSave(opKey, selectedRows());
        } else if ("delete".equals(type)) {
            selectedRows().forEach(r -> Store.delete(meta.entity, r.getPkValue()));
        } else if ("enable".equals(type) || "disable".equals(type)) {
            selectedRows().forEach(r -> {
                r.set("enable", "enable".equals(type) ? "1" : "0");
                Store.save(r);
            });
        } else {
            return true;
        }
        refresh();
        return ok;
    }

    @Override
    protected void printModel() {
        // a list shows its rows, printed as they load
    }
}
