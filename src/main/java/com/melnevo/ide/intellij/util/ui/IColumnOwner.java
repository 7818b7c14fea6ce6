package com.melnevo.ide.intellij.util.ui;

import com.intellij.util.ui.ColumnInfo;

/** Owns columns that can be shown and hidden. */
public interface IColumnOwner {

	/** Returns whether the column is shown. */
	boolean isVisible(ColumnInfo column);

	/** Shows or hides the column. */
	void setVisible(ColumnInfo column, boolean visible);
}
