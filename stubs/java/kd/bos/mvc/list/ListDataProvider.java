// Stand-in for the host platform's list data provider: the rows of an entity its filters hold for.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListDataProvider {
    private String entity;
    private List<QFilter> qFilters = new ArrayList<>();

    /** What to list: the entity and the filters (the list sets them before asking for data). */
    public void setQuery(String entity, List<QFilter> qFilters) {
        this.entity = entity;
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The rows from start, at most limit. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<DynamicObject> found = Store.find(entity, qFilters.toArray(new QFilter[0]));
        for (int i = start; i < found.size() && rows.size() < limit; i++) {
            rows.add(found.get(i));
        }
        return rows;
    }
}
