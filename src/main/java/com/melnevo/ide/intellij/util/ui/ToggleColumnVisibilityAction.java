/*
 * Builds one toggle action per column, labelled with the column's name. Each action reads and
 * writes that column's visibility through the owner and keeps no state of its own, so its check
 * mark follows the owner.
 */
package com.melnevo.ide.intellij.util.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.util.ui.ColumnInfo;

import java.util.List;

/** Shows or hides one column of an {@link IColumnOwner}. */
public class ToggleColumnVisibilityAction extends ToggleAction implements DumbAware {

	private final IColumnOwner owner;
	private final ColumnInfo column;

	/**
	 * The constructor is private, so actions come only from createActions.
	 */
	private ToggleColumnVisibilityAction(IColumnOwner owner, ColumnInfo column) {
		super(column.getName());
		this.owner = owner;
		this.column = column;
	}

	/** Returns a group with one toggle action for each of the columns. */
	public static ActionGroup createActions(IColumnOwner owner, List<ColumnInfo> columns) {
		DefaultActionGroup group = new DefaultActionGroup();
		// The actions are added in the order of the given columns, which fixes their order in the
		// group.
		columns.forEach(column -> group.add(new ToggleColumnVisibilityAction(owner, column)));
		return group;
	}

	@Override
	public boolean isSelected(AnActionEvent event) {
		return owner.isVisible(column);
	}

	@Override
	public void setSelected(AnActionEvent event, boolean state) {
		owner.setVisible(column, state);
	}
}
