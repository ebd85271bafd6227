/*
 * Reorders clouds and apps by a personal XML scheme. Every known item is first indexed by id. The
 * scheme's cloud and app elements are then walked in document order, and each id is looked up and
 * copied into a new group.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 个性化应用方案：XML方案按其顺序排列云与应用
 * <pre>
 * &lt;scheme&gt;&lt;cloud id="云id"&gt;&lt;app id="应用id"/&gt;...&lt;/cloud&gt;...&lt;/scheme&gt;
 * </pre>
 */
public class PersonalSchemaTemplateUtil {

    /**
     * 按方案的顺序从所有应用中取出云与应用；方案中不存在的云或应用跳过，没有应用的云不保留
     *
     * @param allApps 所有应用（每组首个元素为云）
     * @param schemeXml 方案
     */
    public JSONArray changePersonalSchemaInfoToJsonArray(JSONArray allApps, String schemeXml) {
        Map<String, JSONObject> clouds = new HashMap<>();
        Map<String, JSONObject> apps = new HashMap<>();
        // Any item with an iscloud value, even false, is taken as a cloud. An item with the same
        // id as an earlier one replaces it.
        for (Object groupObj : allApps) {
            for (Object obj : (JSONArray) groupObj) {
                JSONObject cloudOrApp = (JSONObject) obj;
                (cloudOrApp.get("iscloud") != null ? clouds : apps).put(cloudOrApp.getString("id"), cloudOrApp);
            }
        }
        Document document;
        try {
            document = DocumentHelper.parseText(schemeXml);
        } catch (DocumentException e) {
            // Malformed XML is rethrown as an unchecked exception, so callers need not handle the
            // parse exception.
            throw new IllegalArgumentException("personal scheme", e);
        }
        JSONArray result = new JSONArray();
        for (Element cloudElement : document.getRootElement().elements("cloud")) {
            JSONObject cloud = clouds.get(cloudElement.attributeValue("id"));
            if (cloud == null) {
                continue;
            }
            JSONArray group = new JSONArray();
            group.add(cloud);
            for (Element appElement : cloudElement.elements("app")) {
                JSONObject app = apps.get(appElement.attributeValue("id"));
                if (app != null) {
                    group.add(app);
                }
            }
            // A cloud with no matching app, for example one that lists only unknown app ids, is
            // dropped. Each group kept therefore holds a cloud and at least one app.
            if (group.size() > 1) {
                result.add(group);
            }
        }
        return result;
    }
}
