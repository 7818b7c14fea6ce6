// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui.dualView;

import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.ui.StatusText;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/** Stand-in: a tree table that reports its selected nodes and shows a text while it is empty. */
public class TreeTableView extends TreeTable {

	private static final long serialVersionUID = 1L;

	private final StatusText emptyText = new StatusText();

	/** Constructor. */
	public TreeTableView(ListTreeTableModelOnColumns model) {
		super(model);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (getRowCount() == 0) {
					emptyText.getLinkListeners().forEach(listener -> listener
							.actionPerformed(new ActionEvent(TreeTableView.this, ActionEvent.ACTION_PERFORMED, null)));
				}
			}
		});
	}

	/** Returns the nodes of the selected rows. */
	public List<DefaultMutableTreeNode> getSelection() {
		List<DefaultMutableTreeNode> selection = new ArrayList<>();
		for (int row : getSelectedRows()) {
			if (getNode(row) instanceof DefaultMutableTreeNode node) {
				selection.add(node);
			}
		}
		return selection;
	}

	/** Shows whether the view is busy with a wait cursor. */
	public void setPaintBusy(boolean paintBusy) {
		setCursor(Cursor.getPredefinedCursor(paintBusy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/** Returns the text shown while the view is empty. */
	public StatusText getEmptyText() {
		return emptyText;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		if (getRowCount() == 0) {
			graphics.drawString(emptyText.getText(), 10, 20);
		}
	}
}
