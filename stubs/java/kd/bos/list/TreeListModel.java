// Stand-in for the host platform's model of a tree list's tree: the root (the platform's fixed root id) and
// the current node.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {
    private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private TreeNode root;
    private Object currentNodeId;

    public TreeNode createRootNode() {
        TreeNode node = new TreeNode();
        node.setId(ROOT_ID);
        node.setText("全部");
        return node;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
