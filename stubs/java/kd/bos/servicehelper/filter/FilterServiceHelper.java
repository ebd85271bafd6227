// Stand-in for the host platform's filter scheme service: a form's preset list filter schemes are the store's
// "bos_filterscheme" rows ({"id": ..., "formid": "<form or entity id>", "ispreset": true}), in store order.
package kd.bos.servicehelper.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class FilterServiceHelper {
    private FilterServiceHelper() {
    }

    public static List<FilterScheme> getPreSchemeList(String formId) {
        List<FilterScheme> schemes = new ArrayList<>();
        for (DynamicObject row : Store.find("bos_filterscheme", new QFilter("formid", "=", formId), new QFilter("ispreset", "=", true))) {
            schemes.add(new FilterScheme(row.getString("id")));
        }
        return schemes;
    }
}
