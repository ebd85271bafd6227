// Stand-in for the host platform's base of tree list plug-ins: the tree ("treeview") is built and shown when
// the list initialises; a node click builds the node's list filter (buildTreeListFilter) and lists again.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.standin.StandinListView;

public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    private final TreeListModel treeModel = new TreeListModel();

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void initialize() {
        super.initialize();
        EventObject e = new EventObject(getView());
        initializeTree(e);
        initTreeToolbar(e);
        TreeView tree = getControl("treeview");
        if (tree != null && treeModel.getRoot() != null) {
            tree.show(treeModel.getRoot());
        }
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        BuildTreeListFilterEvent filter = new BuildTreeListFilterEvent(this, e.getNodeId());
        buildTreeListFilter(filter);
        ((StandinListView) getView()).setTreeFilters(filter.getQFilters());
        ((StandinListView) getView()).refresh();
    }
}
