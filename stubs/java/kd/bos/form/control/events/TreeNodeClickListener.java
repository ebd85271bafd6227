// Stand-in for the host platform's listener of clicks on a tree view's nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
