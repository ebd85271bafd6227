/*
 * List plugin for business apps. Its static getDictionaries turns app ids into id/number/name maps
 * by loading bos_devportal_bizapp with an id-in filter.
 */
package kd.bos.devportal.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应用列表
 */
public class AppListPlugin extends AbstractListPlugin {

    private static final String BIZAPP = "bos_devportal_bizapp";

    /**
     * The apps of these ids, each as a map of its id, number and name, keyed by id.
     */
    public static Map<String, Map<String, Object>> getDictionaries(List<String> appIds) {
        // Sized for the ids asked for. An id that is not found is simply absent from the result,
        // and a repeated id gives one entry.
        Map<String, Map<String, Object>> dictionaries = new HashMap<>(appIds.size());
        DynamicObject[] apps = BusinessDataServiceHelper.load(BIZAPP, "id,number,name",
                new QFilter[] { new QFilter("id", "in", appIds) });
        for (DynamicObject app : apps) {
            Map<String, Object> dictionary = new HashMap<>(3);
            dictionary.put("id", app.getString("id"));
            dictionary.put("number", app.getString("number"));
            dictionary.put("name", app.getString("name"));
            // Keyed by the loaded id string, the same value that is stored under "id".
            dictionaries.put(app.getString("id"), dictionary);
        }
        return dictionaries;
    }
}
