/*
 * Renders tree rows so that group rows, found by row index in the row source, keep the tree's text
 * color on a light gray background whether selected or not, while other rows use the tree's own
 * colors and, when selected, the UI's table selection colors.
 */
package ObroVia;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

class TreeNodeRenderer extends DefaultTreeCellRenderer {

	public TreeRowSource model;

	TreeNodeRenderer(TreeRowSource rowSource) {
		model = rowSource;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {

		// group rows keep a light gray background, selected or not.
		if (model.getNodeAt(row) instanceof TreeNodes.GroupNode) {
			setTextSelectionColor(tree.getForeground());
			setTextNonSelectionColor(tree.getForeground());
			setBackgroundSelectionColor(new Color(245, 245, 245));
			setBackgroundNonSelectionColor(new Color(245, 245, 245));
		} else {
			setTextNonSelectionColor(tree.getForeground());
			setBackgroundNonSelectionColor(tree.getBackground());
			setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
			setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
		}

		// The base renderer is shared by every row and reads these colors as it paints, so each
		// branch sets all four before this call and no group color carries over to the next row.
		return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}

}
