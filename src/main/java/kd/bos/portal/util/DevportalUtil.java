package kd.bos.portal.util;

import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;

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
            if (parentNode.getId().equals(node.getParentid()) && !parentNode.getChildren().contains(node)) {
                parentNode.getChildren().add(node);
            }
        }
    }
}
