/*
 * Keeps the root, the tree model listeners and one table adapter for a tree table. The children of
 * each node come from the subclass through getChildCount and getChild, and isLeaf and
 * getIndexOfChild are built on those two. setRoot fires no event, so after changing the tree a
 * subclass calls fireTreeStructureChanged.
 */
package syrelor.swing;

import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * SyreLor simple tasks and issue tracking program.
 * Base of a tree table model: the root, the tree model listeners and the table adapter.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel
{
    private Object root;

    private EventListenerList listenerList = new EventListenerList();

    /**
     * Null until createTreeTableModelAdapter runs; each call replaces it with a new adapter.
     */
    private TreeTableModelAdapter treeTableModelAdapter;

    public AbstractTreeTableModel()
    {
    }

    public Object getRoot()
    {
        return root;
    }

    public void setRoot(Object root)
    {
        this.root = root;
    }

    public boolean isLeaf(Object node)
    {
        // A node is a leaf exactly when it has no children, so a node that merely has none yet
        // also counts as a leaf.
        return getChildCount(node) == 0;
    }

    /**
     * Edits coming from the tree are dropped here.
     */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        // Linear scan comparing with equals, so the first equal child wins. A null parent or
        // child, or a child not found, gives -1.
        if (parent != null && child != null) {
            for (int i = 0; i < getChildCount(parent); i++) {
                if (child.equals(getChild(parent, i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addTreeModelListener(TreeModelListener listener)
    {
        listenerList.add(TreeModelListener.class, listener);
    }

    public void removeTreeModelListener(TreeModelListener listener)
    {
        listenerList.remove(TreeModelListener.class, listener);
    }

    /**
     * Notifies the listeners (last added first) that the structure below path changed.
     */
    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children)
    {
        // One event is built and the same instance is handed to every listener.
        TreeModelEvent event = new TreeModelEvent(source, path, childIndices, children);
        TreeModelListener[] listeners = listenerList.getListeners(TreeModelListener.class);
        for (int i = listeners.length - 1; i >= 0; i--) {
            listeners[i].treeStructureChanged(event);
        }
    }

    public TreeTableModelAdapter createTreeTableModelAdapter(JTree tree)
    {
        treeTableModelAdapter = new TreeTableModelAdapter(this, tree);
        return treeTableModelAdapter;
    }

    public TreeTableModelAdapter getTreeTableModelAdapter()
    {
        return treeTableModelAdapter;
    }
}
