package com.melnevo.ide.intellij.util.ui;

import com.google.common.collect.Iterables;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.SmartExpander;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.dualView.TreeTableView;
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.StatusText;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.FontMetrics;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Content of the tree table toolwindow. The tree table contains the first column as tree
 * structure, other columns are represented as additional data in the coresponding columns.
 */
public class TreeTablePanel extends SimpleToolWindowPanel implements DataProvider {

	/**
	 * The list model of the table. It contains the tree nodes and the column infos for the
	 * displaying.
	 */
	private ListTreeTableModelOnColumns model;

	/** This is the tree table. */
	private TreeTableView treeTable;

	/** The root node of the tree table. */
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();

	public TreeTablePanel(String title, List<ColumnInfo> columns, List<ColumnInfo> visibleColumns) {
		super(false, true);
		// The model holds every column, hidden ones included; visibility is controlled only by
		// column width, so model indices stay stable.
		model = new ListTreeTableModelOnColumns(root, columns.toArray(new ColumnInfo[columns.size()]));
		treeTable = createTreeTableView(title, model);
		updateVisibleColumns(visibleColumns);
		setContent(new JBScrollPane(treeTable));
	}

	private static TreeTableView createTreeTableView(String title, ListTreeTableModelOnColumns model) {
		TreeTableView treeTable = new TreeTableView(model);

		treeTable.setName(title);
		treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		SmartExpander.installOn(treeTable.getTree());
		ToolTipManager.sharedInstance().registerComponent(treeTable);
		return treeTable;
	}

	/**
	 * Updates the visible columns. Hidden columns get a width of zero; a column which had a width of zero
	 * and now should be displayed again gets its default size back.
	 */
	public void updateVisibleColumns(List<ColumnInfo> visibleColumns) {
		Enumeration<TableColumn> tableColumns = treeTable.getColumnModel().getColumns();
		while (tableColumns.hasMoreElements()) {
			TableColumn tableColumn = tableColumns.nextElement();
			// The model index is used instead of the view position, so the lookup stays correct
			// after the user reorders columns.
			ColumnInfo column = model.getColumnInfos()[tableColumn.getModelIndex()];
			boolean columnIsVisible = visibleColumns.contains(column);
			// A maximum width of zero marks a hidden column. Only real changes are applied, so a
			// visible column keeps any width the user has set.
			if (tableColumn.getMaxWidth() == 0 && columnIsVisible) {
				resetSize(tableColumn, treeTable, column);
			} else if (tableColumn.getMaxWidth() > 0 && !columnIsVisible) {
				tableColumn.setMinWidth(0);
				tableColumn.setMaxWidth(0);
			}
		}
	}

	/**
	 * Resets the size of the given column based on the ColumnInfo.
	 */
	private static void resetSize(TableColumn tableColumn, JTable table, ColumnInfo info) {
		// A fixed width from the ColumnInfo pins the column to exactly that size.
		if (info.getWidth(table) > 0) {
			int width = info.getWidth(table);
			tableColumn.setMaxWidth(width);
			tableColumn.setMinWidth(width);
		} else {
			String preferredValue = info.getPreferredStringValue();
			if (preferredValue == null) {
				preferredValue = info.getName();
			}
			if (preferredValue != null) {
				FontMetrics fontMetrics = table.getFontMetrics(table.getFont());
				// For example, a preferred string 80 pixels wide plus an additional width of 10
				// gives a preferred width of 90. The column stays resizable, down to 15 pixels.
				int width = fontMetrics.stringWidth(preferredValue) + info.getAdditionalWidth();
				tableColumn.setMaxWidth(Integer.MAX_VALUE);
				tableColumn.setPreferredWidth(width);
				tableColumn.setMinWidth(15);
			}
		}
	}

	public DefaultMutableTreeNode getRootNode() {
		return root;
	}

	public void reload() {
		// The tree column is always at model index 0, and its comparator sorts the whole tree
		// before the reload.
		ColumnInfo treeColumn = model.getColumnInfos()[0];
		if (treeColumn.isSortable()) {
			TreeUtil.sort(model, treeColumn.getComparator());
		}
		model.reload(root);
	}

	public void setPaintBusy(boolean paintBusy) {
		treeTable.setPaintBusy(paintBusy);
	}

	public TreeTableView getTreeTable() {
		return this.treeTable;
	}

	/**
	 * Returns the user object of the single selected node of the treetable if {@link PlatformDataKeys#SELECTED_ITEM}.
	 * If it is {@link PlatformDataKeys#SELECTED_ITEMS} the selected nodes are returned.
	 */
	@Override
	@Nullable
	public Object getData(String dataId) {
		if (PlatformDataKeys.SELECTED_ITEM.is(dataId)) {
			List<DefaultMutableTreeNode> selection = treeTable.getSelection();
			// With zero or several rows selected, no single item is returned and the request falls
			// through to the superclass.
			if (selection.size() == 1) {
				return Iterables.getOnlyElement(selection).getUserObject();
			}
		} else if (PlatformDataKeys.SELECTED_ITEMS.is(dataId)) {
			List<DefaultMutableTreeNode> selection = treeTable.getSelection();
			return selection.toArray();
		}
		return super.getData(dataId);
	}

	/**
	 * Sets the empty text: the given text, optionally followed by a link and an additional text.
	 */
	public void setEmptyText(@NotNull String text, @Nullable String linkText,
			@Nullable ActionListener linkListener, @Nullable String additionalText) {
		StatusText statusText = getTreeTable().getEmptyText();

		statusText.clear();
		statusText.appendText(text);

		// The link is added only when a listener is given; linkText is used only in that case.
		if (linkListener != null) {
			statusText.appendText(" ");
			statusText.appendText(linkText, SimpleTextAttributes.LINK_ATTRIBUTES, linkListener);
		}

		if (additionalText != null) {
			statusText.appendText(" ");
			statusText.appendText(additionalText);
		}
	}
}
