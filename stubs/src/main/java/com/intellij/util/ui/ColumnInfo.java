// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.util.ui;

import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Stand-in: a column of a table or tree table: its name, the values of items and how they are shown and sorted. */
public abstract class ColumnInfo<Item, Aspect> {

	private final String name;

	/** Constructor. */
	protected ColumnInfo(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the value of the item in this column. */
	public abstract Aspect valueOf(Item item);

	/** Returns the comparator the column sorts by, or null if it does not sort. */
	public Comparator<Item> getComparator() {
		return null;
	}

	/** Returns whether the column sorts. */
	public boolean isSortable() {
		return getComparator() != null;
	}

	/** Returns the fixed width of the column, or a negative value if it has none. */
	public int getWidth(JTable table) {
		return -1;
	}

	/** Returns a text whose width the column should have, or null. */
	public String getPreferredStringValue() {
		return null;
	}

	/** Returns the width added to the width of the preferred text. */
	public int getAdditionalWidth() {
		return 0;
	}

	/** Returns the renderer of the item's cell, or null for the table's default. */
	public TableCellRenderer getRenderer(Item item) {
		return null;
	}
}
