package syrelor.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * Models and renderers that show a tree as an indented list in a JComboBox or
 * a JList.
 */
public class JTreeComboBox {

    /** indentation of one tree level in pixels */
    private static final int INDENT = 16;

    /**
     * List model holding the nodes of a tree in depth-first order.
     */
    public static class TreeListModel extends DefaultComboBoxModel {

        /**
         * Create the list of the tree's nodes.
         *
         * @param model tree model
         * @param showRoot true if the root node is listed too
         */
        public TreeListModel(TreeModel model, boolean showRoot) {
            Object root = model.getRoot();
            if (root != null) {
                if (showRoot) {
                    addElement(root);
                }
                addChildren(model, root);
            }
        }

        @SuppressWarnings("unchecked")
        private void addChildren(TreeModel model, Object parent) {
            for (int i = 0; i < model.getChildCount(parent); i++) {
                Object child = model.getChild(parent, i);
                addElement(child);
                addChildren(model, child);
            }
        }
    }

    /**
     * List cell renderer that draws each node with a tree cell renderer,
     * indented by its depth.
     */
    public static class TreeListCellRenderer implements ListCellRenderer {

        private TreeModel model;
        private TreeCellRenderer renderer;
        private boolean showRoot;
        /** tree handed to the tree cell renderer */
        private JTree tree;
        private JPanel cell = new JPanel(new BorderLayout());

        public TreeListCellRenderer(TreeModel model, TreeCellRenderer renderer, boolean showRoot) {
            this.model = model;
            this.renderer = renderer;
            this.showRoot = showRoot;
            this.tree = new JTree(model);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            int depth = Math.max(0, getDepth(model.getRoot(), value, 0) - (showRoot ? 0 : 1));
            Component component = renderer.getTreeCellRendererComponent(tree, value, isSelected, true,
                    value == null || model.isLeaf(value), index, cellHasFocus);
            cell.removeAll();
            cell.add(component);
            cell.setBorder(BorderFactory.createEmptyBorder(0, depth * INDENT, 0, 0));
            if (list != null) {
                cell.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            }
            return cell;
        }

        /**
         * Return the depth of a node below the parent, -1 if it is not there.
         */
        private int getDepth(Object parent, Object node, int depth) {
            if (parent == null || parent == node) {
                return (parent == null) ? -1 : depth;
            }
            for (int i = 0; i < model.getChildCount(parent); i++) {
                int childDepth = getDepth(model.getChild(parent, i), node, depth + 1);
                if (childDepth >= 0) {
                    return childDepth;
                }
            }
            return -1;
        }
    }

    /**
     * Combo box renderer: the closed combo box shows the value with the
     * original renderer, the popup list shows the indented tree.
     */
    public static class TreeComboBoxCellRenderer extends TreeListCellRenderer {

        private ListCellRenderer original;

        public TreeComboBoxCellRenderer(ListCellRenderer original, TreeModel model, TreeCellRenderer renderer,
                boolean showRoot) {
            super(model, renderer, showRoot);
            this.original = original;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            if (index < 0) {
                return original.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }
}
