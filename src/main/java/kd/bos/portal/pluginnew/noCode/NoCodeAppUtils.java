/*
 * Builds the given user's no-code apps as one group for a menu. The first entry is a cloud entry
 * with the fixed id nocode, followed by one entry per app, each tied back to that cloud by
 * cloudid.
 */
package kd.bos.portal.pluginnew.noCode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 无代码应用
 */
public class NoCodeAppUtils {

    /**
     * 无代码应用所在的云
     */
    public static final String NOCODE_CLOUD_ID = "nocode";

    private NoCodeAppUtils() {
    }

    /**
     * 用户可用的无代码应用（bos_nocode_app），作为一组：首个元素为云，其后为应用；没有时为null
     */
    public static JSONArray getNoCodeApps(Long userId) {
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_nocode_app", "id,number,name",
                new QFilter[] { new QFilter("user", "=", userId) });
        // A user with no apps gets null, not an empty group.
        if (apps.isEmpty()) {
            return null;
        }
        JSONArray group = new JSONArray();
        // JSONObject(true) keeps insertion order, so each entry serializes its keys in the order
        // they are put.
        JSONObject cloud = new JSONObject(true);
        cloud.put("id", NOCODE_CLOUD_ID);
        cloud.put("name", ResManager.loadKDString("无代码应用", "NoCodeAppUtils_0", "bos-portal-plugin"));
        cloud.put("iscloud", true);
        group.add(cloud);
        apps.forEach(app -> {
            JSONObject obj = new JSONObject(true);
            obj.put("id", app.getString("id"));
            obj.put("number", app.getString("number"));
            // The name is put as its raw value, while id and number are read as strings.
            obj.put("name", app.get("name"));
            obj.put("cloudid", NOCODE_CLOUD_ID);
            group.add(obj);
        });
        return group;
    }
}
