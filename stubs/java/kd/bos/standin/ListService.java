// The host stand-in's list service: counts or sums the store's rows of a bill that its list filter scheme
// holds for (a "bos_filterscheme" row of that id: "conditions": [{"field", "compare", "value"}], all of them);
// a list opened on a filter scheme (custom parameter filterSchemeId) shows those rows.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.SummaryResult;
import kd.bos.mservice.list.ListQueryParameter;
import kd.bos.mservice.list.ListServiceResult;
import kd.bos.orm.query.QFilter;

public final class ListService {
    private ListService() {
    }

    /** The conditions of a list filter scheme (none for an unknown one). */
    static List<QFilter> schemeFilters(Object schemeId) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject scheme = schemeId == null ? null : Store.byId("bos_filterscheme", schemeId);
        if (scheme != null) {
            for (DynamicObject c : scheme.getDynamicObjectCollection("conditions")) {
                filters.add(new QFilter(c.getString("field"), c.getString("compare"), c.get("value")));
            }
        }
        return filters;
    }

    private static List<DynamicObject> rows(ListQueryParameter query) {
        return Store.find(Host.entityOf(query.getBillFormId()), schemeFilters(query.getFilterSchemeId()).toArray(new QFilter[0]));
    }

    /** getBillDataCount(query): the number of rows; getListSummaryResult(query, fields): each field's total. */
    public static ListServiceResult call(String method, Object... args) {
        List<DynamicObject> rows = rows((ListQueryParameter) args[0]);
        if ("getBillDataCount".equals(method)) {
            return new ListServiceResult(true, rows.size());
        }
        List<SummaryResult> totals = new ArrayList<>();
        for (String field : (String[]) args[1]) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                BigDecimal v = row.getBigDecimal(field);
                total = v == null ? total : total.add(v);
            }
            totals.add(new SummaryResult(total, 2));
        }
        return new ListServiceResult(true, totals);
    }
}
