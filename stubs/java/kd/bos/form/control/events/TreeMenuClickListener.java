// Stand-in for the host platform's listener of tree menu clicks.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
    void treeMenuClick(TreeNodeEvent evt);

    void treeMenuDoubleClick(TreeNodeEvent evt);
}
