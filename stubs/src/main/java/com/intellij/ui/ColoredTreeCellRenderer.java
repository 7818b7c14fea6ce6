// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/** Stand-in: a tree cell renderer that shows styled fragments as HTML in a label. */
public abstract class ColoredTreeCellRenderer extends JLabel implements TreeCellRenderer, ColoredTextContainer {

	private static final long serialVersionUID = 1L;

	private final StringBuilder html = new StringBuilder();

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		html.setLength(0);
		setIcon(null);
		setToolTipText(null);
		customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
		setText("<html>" + html + "</html>");
		return this;
	}

	/** Fills the renderer for the node. */
	public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus);

	/** Appends a regular fragment. */
	public void append(String fragment) {
		append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
	}

	@Override
	public void append(String fragment, SimpleTextAttributes attributes) {
		String escaped = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		if ((attributes.getStyle() & SimpleTextAttributes.STYLE_BOLD) != 0) {
			escaped = "<b>" + escaped + "</b>";
		}
		if ((attributes.getStyle() & SimpleTextAttributes.STYLE_ITALIC) != 0) {
			escaped = "<i>" + escaped + "</i>";
		}
		if (attributes.getFgColor() != null) {
			escaped = String.format("<font color=\"#%06x\">%s</font>", attributes.getFgColor().getRGB() & 0xFFFFFF,
					escaped);
		}
		html.append(escaped);
	}
}
