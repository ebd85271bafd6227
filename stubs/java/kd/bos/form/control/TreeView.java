// Stand-in for the host platform's tree view: the tree a tree list builds is printed, and the node it focuses;
// the runner's event step "nodeClick=<node id>" is a click on a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.standin.Out;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private TreeNode root;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** The tree shown: its nodes are printed. */
    public void show(TreeNode root) {
        this.root = root;
        Out.print(getView(), getKey() + " nodes:");
        print(root, "  ");
    }

    private void print(TreeNode node, String indent) {
        Out.print(getView(), indent + node.getText() + " (" + node.getId() + ")");
        node.getChildren().forEach(c -> print(c, indent + "  "));
    }

    public void focusNode(TreeNode node) {
        Out.print(getView(), getKey() + " focus: " + (node == null ? null : node.getId()));
    }

    @Override
    public void fireEvent(String name, String args) {
        if (!"nodeClick".equals(name)) {
            super.fireEvent(name, args);
            return;
        }
        String parent = parentOf(root, args);
        new ArrayList<>(listeners).forEach(l -> l.treeNodeClick(new TreeNodeEvent(this, parent, args)));
    }

    private static String parentOf(TreeNode node, String id) {
        if (node == null) {
            return null;
        }
        for (TreeNode child : node.getChildren()) {
            String found = child.getId().equals(id) ? node.getId() : parentOf(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
