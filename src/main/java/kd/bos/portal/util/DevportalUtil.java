/*
 * Reads development-platform data in two ways. It attaches menu nodes under their parent in a
 * tree, and it lists the form pages of one application's function group as JSON, filtered by
 * status and model type.
 */
package kd.bos.portal.util;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开发平台的菜单与页面
 */
public class DevportalUtil {

    private DevportalUtil() {
    }

    /**
     * 把父节点的直接子节点挂到父节点下
     */
    public static void buildNode(TreeMenuNode parentNode, List<TreeMenuNode> nodes) {
        for (TreeMenuNode node : nodes) {
            // Only nodes whose parent id equals this parent's id are attached. The contains check
            // skips a node that is already a child, so running buildNode twice adds nothing new.
            if (parentNode.getId().equals(node.getParentid()) && !parentNode.getChildren().contains(node)) {
                parentNode.getChildren().add(node);
            }
        }
    }

    /**
     * 应用某个功能分组下的页面（{"id", "number", "name"}），按 orderBy 排序；status 为 "all"、modelType 为
     * "AllFormModel" 时不按状态、模型类型过滤
     */
    public static JSONArray getSelectedUnitPages(String bizAppId, String bizUnitId, String status, String modelType, String orderBy) {
        QFilter filter = new QFilter("bizappid", "=", bizAppId).and("bizunitid", "=", bizUnitId);
        // Only the exact string "all" drops the status condition; any other value, null included,
        // is added as an equality condition.
        if (!"all".equals(status)) {
            filter.and("status", "=", status);
        }
        if (!"AllFormModel".equals(modelType)) {
            filter.and("modeltype", "=", modelType);
        }
        JSONArray pages = new JSONArray();
        // Rows come in the order set by orderBy. Each row becomes an object holding its id, number
        // and name as strings.
        for (DynamicObject page : QueryServiceHelper.query("bos_formmeta", "id, number, name", new QFilter[]{filter}, orderBy)) {
            JSONObject json = new JSONObject();
            json.put("id", page.getString("id"));
            json.put("number", page.getString("number"));
            json.put("name", page.getString("name"));
            pages.add(json);
        }
        return pages;
    }
}
