// Stand-in for the host platform's tree menu: the nodes and marks plug-ins set are printed; the runner's
// event step "treeMenuClick=<node id>" is a click on a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.standin.Out;

/**
 * Keeps the nodes added so a click gives listeners the clicked node's parent id, found depth-first
 * (null for an unknown id); added nodes print indented under their parents, with any gray value.
 */
public class TreeMenu extends Control {
    private final List<TreeMenuClickListener> listeners = new ArrayList<>();
    private final List<TreeMenuNode> nodes = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        listeners.add(listener);
    }

    public void addNodes(List<TreeMenuNode> added) {
        nodes.addAll(added);
        List<String> lines = new ArrayList<>();
        added.forEach(n -> print(n, "", lines));
        Out.print(getView(), getKey() + " nodes:" + (lines.isEmpty() ? " none" : ""));
        lines.forEach(l -> Out.print(getView(), l));
    }

    private static void print(TreeMenuNode node, String indent, List<String> lines) {
        lines.add("  " + indent + node.getText() + " (" + node.getId() + ")" + (node.getGrayValid() == null ? "" : " gray " + node.getGrayValid()));
        node.getChildren().forEach(c -> print(c, indent + "  ", lines));
    }

    public void setTreeMenusMarked(List<String> menuIds) {
        Out.print(getView(), getKey() + " marked: " + menuIds);
    }

    @Override
    public void fireEvent(String name, String args) {
        if ("treeMenuClick".equals(name)) {
            String parent = find(nodes, args);
            new ArrayList<>(listeners).forEach(l -> l.treeMenuClick(new TreeNodeEvent(this, parent, args)));
        } else {
            super.fireEvent(name, args);
        }
    }

    private static String find(List<TreeMenuNode> in, String id) {
        for (TreeMenuNode n : in) {
            String found = n.getId().equals(id) ? n.getParentid() : find(n.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
