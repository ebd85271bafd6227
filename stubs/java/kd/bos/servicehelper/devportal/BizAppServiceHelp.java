// Stand-in for the host platform's app service: a form's app is the "bizappid" of its "bos_formmeta" row; the
// apps are the "bos_devportal_bizapp" rows (see AppMetadataCache), grouped by their cloud. The stand-in has no
// gray-release groups.
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNumber) {
        List<DynamicObject> forms = Store.find("bos_formmeta", new QFilter("number", "=", formNumber));
        return forms.isEmpty() ? null : forms.get(0).getString("bizappid");
    }

    /** The app id of an app number (null when there is no such app). */
    public static String getAppIdByAppNumber(String appNumber) {
        List<DynamicObject> apps = Store.find("bos_devportal_bizapp", new QFilter("number", "=", appNumber));
        return apps.isEmpty() ? null : apps.get(0).getString("id");
    }

    /**
     * Every cloud with its apps: one array per cloud, the cloud first ({"id", "number", "name", "iscloud": true,
     * "seq"}), then its apps ({"id", "number", "name", "cloudid", "usertype", "alluserapp", "isv", "opentype",
     * "seq"}).
     */
    public static com.alibaba.fastjson.JSONArray getAllAppInfo() {
        java.util.Map<String, com.alibaba.fastjson.JSONArray> clouds = new java.util.LinkedHashMap<>();
        for (DynamicObject app : Store.find("bos_devportal_bizapp")) {
            DynamicObject cloud = app.getDynamicObject("bizcloud");
            if (cloud == null) {
                continue;
            }
            com.alibaba.fastjson.JSONArray group = clouds.computeIfAbsent(cloud.getString("id"), id -> {
                com.alibaba.fastjson.JSONArray g = new com.alibaba.fastjson.JSONArray();
                com.alibaba.fastjson.JSONObject c = new com.alibaba.fastjson.JSONObject(true);
                c.put("id", id);
                c.put("number", cloud.getString("number"));
                c.put("name", cloud.get("name"));
                c.put("iscloud", true);
                c.put("seq", cloud.getInt("seq"));
                g.add(c);
                return g;
            });
            com.alibaba.fastjson.JSONObject a = new com.alibaba.fastjson.JSONObject(true);
            a.put("id", app.getString("id"));
            a.put("number", app.getString("number"));
            a.put("name", app.get("name"));
            a.put("cloudid", cloud.getString("id"));
            a.put("usertype", app.getString("usertype"));
            a.put("alluserapp", String.valueOf(app.getBoolean("alluserapp")));
            a.put("isv", app.getString("isv"));
            a.put("opentype", app.getString("opentype"));
            a.put("seq", app.getInt("seq"));
            group.add(a);
        }
        return new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<>(clouds.values()));
    }

    /** Every app's row ("visible", "deploystatus" among its fields). */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizApps() {
        kd.bos.dataentity.entity.DynamicObjectCollection apps = new kd.bos.dataentity.entity.DynamicObjectCollection();
        apps.addAll(Store.find("bos_devportal_bizapp"));
        return apps;
    }

    /** The apps of a gray-release group: the stand-in has none. */
    public static String getAppGroupAllAppInfo(String appGroup) {
        return "[]";
    }

    /** The ids of an app's forms ("bos_formmeta" rows). */
    public static List<String> getFormsIdByAppId(String appId) {
        List<String> ids = new java.util.ArrayList<>();
        Store.find("bos_formmeta", new QFilter("bizappid", "=", appId)).forEach(f -> ids.add(f.getString("id")));
        return ids;
    }
}
