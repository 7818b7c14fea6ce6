/*
 * Base for tool window content that shows a tree table whose extra columns the user can show or
 * hide, with visibility kept as a set of column names in one property of the project's
 * UiPreferences. That property is read and written by reflection through its bean getter and
 * setter. initToolWindow builds the panel, toolbar, content and gear actions, then starts
 * listening to preference changes. Matching changes re-filter the columns and push them to the
 * panel. The panel is null until initToolWindow runs, so propertyChange and setEmptyText depend on
 * that call coming first.
 */
package com.melnevo.ide.intellij.util.ui;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.intellij.UiPreferences;

import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for toolwindow content with tree column which can be configured to show and hide columns.
 */
public abstract class TreeColumnToolWindowBase implements PropertyChangeListener, IColumnOwner, Disposable {

	/** Persistent storage for column configuration. */
	protected final UiPreferences uiPreferences;

	/** Name of the property in {@link UiPreferences} which stores configuration of visible columns. */
	private final String columnsPropertyName;

	/** Column displayed in tree. Cannot be hidden. */
	private final ColumnInfo treeColumn;

	/** Additional columns configurable to be shown or hidden. */
	private final ImmutableList<ColumnInfo> additionalColumns;

	/** Tree column as well as additional columns. */
	private final ImmutableList<ColumnInfo> allColumns;

	/** Toolwindow which owns this content. */
	protected ToolWindow toolWindow;
	
	/** Panel with tree structure displaying the content of this toolwindow. */
	protected TreeTablePanel panel;

	protected TreeColumnToolWindowBase(@NotNull Project project, String columnsPropertyName, ColumnInfo treeColumn,
			ColumnInfo... additionalColumns) {
		uiPreferences = project.getService(UiPreferences.class);
		this.columnsPropertyName = columnsPropertyName;
		this.treeColumn = treeColumn;
		this.additionalColumns = ImmutableList.copyOf(additionalColumns);
		// The tree column goes first; TreeTablePanel.reload takes the column at index 0 as the
		// tree column to sort by.
		allColumns = ImmutableList.<ColumnInfo>builder().add(treeColumn).addAll(this.additionalColumns).build();
	}

	protected void initToolWindow(@NotNull ToolWindow toolWindow) {
		this.toolWindow = toolWindow;
		// Every column goes into the model, and only the visible ones start with a non-zero width.
		panel = new TreeTablePanel(toolWindow.getTitle(), allColumns, getVisibleColumns());

		ActionToolbar toolbar = createToolbar();
		toolbar.setTargetComponent(panel);
		panel.setToolbar(toolbar.getComponent());

		Content content = ContentFactory.SERVICE.getInstance().createContent(panel, toolWindow.getTitle(), false);
		toolWindow.getContentManager().addContent(content);
		// Makes this a child of the content, so dispose runs and removes the preference listener
		// when the content is disposed.
		Disposer.register(content, this);

		((ToolWindowEx) toolWindow).setAdditionalGearActions(
				ToggleColumnVisibilityAction.createActions(this, additionalColumns));

		uiPreferences.addPropertyChangeListener(this);
	}

	/** Creates toolbar for this toolwindow. */
	protected abstract ActionToolbar createToolbar();

	/** Performs cleanup. */
	@Override
	public void dispose() {
		uiPreferences.removePropertyChangeListener(this);
	}

	/** See {@link UiPreferences}. */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Events for any other preference property are ignored.
		if (event.getPropertyName().equals(columnsPropertyName)) {
			panel.updateVisibleColumns(getVisibleColumns());
		}
	}

	/** List of visible columns: tree column and all visible additional columns. */
	@NotNull
	private List<ColumnInfo> getVisibleColumns() {
		return allColumns.stream().filter(this::isVisible).collect(Collectors.toList());
	}

	/** See {@link IColumnOwner}. */
	@Override
	public boolean isVisible(ColumnInfo column) {
		// The tree column counts as visible even when the stored set is empty or lacks its name.
		if (column.equals(treeColumn)) {
			return true;
		}
		Set<String> visibleColumns = readColumnsProperty();
		// Matching is by ColumnInfo name, so two columns with the same name share one visibility
		// flag.
		return visibleColumns.contains(column.getName());
	}

	/** See {@link IColumnOwner}. */
	@Override
	public void setVisible(ColumnInfo column, boolean visible) {
		// Hiding the tree column is rejected. Showing it is allowed and only adds its name to the
		// stored set.
		if (column.equals(treeColumn) && !visible) {
			throw new IllegalArgumentException();
		}
		Set<String> visibleColumns = readColumnsProperty();
		if (visible) {
			visibleColumns.add(column.getName());
		} else {
			visibleColumns.remove(column.getName());
		}
		// The updated set is written back through the setter even when add or remove changed
		// nothing.
		writeColumnsProperty(visibleColumns);
	}

	protected void setEmptyText(@NotNull String text, @Nullable String linkText,
			@Nullable ActionListener linkListener, @Nullable String additionalText) {
		panel.setEmptyText(text, linkText, linkListener, additionalText);
	}

	private Set<String> readColumnsProperty() {
		try {
			PropertyDescriptor property = getPropertyDescriptor(uiPreferences, columnsPropertyName);
			// Unchecked cast: the named property must hold a Set of column names.
			return (Set<String>) property.getReadMethod().invoke(uiPreferences);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void writeColumnsProperty(Set<String> columns) {
		try {
			PropertyDescriptor property = getPropertyDescriptor(uiPreferences, columnsPropertyName);
			property.getWriteMethod().invoke(uiPreferences, columns);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Runs bean introspection on the runtime class on every read and write, then finds the
	 * property by a linear scan of its descriptors.
	 */
	private static PropertyDescriptor getPropertyDescriptor(Object bean, String propertyName) {
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
			for (PropertyDescriptor property : beanInfo.getPropertyDescriptors()) {
				if (propertyName.equals(property.getName())) {
					return property;
				}
			}
			// Thrown inside the try so an unknown name ends up as an IllegalArgumentException,
			// just like an introspection failure.
			throw new IllegalAccessException("Unknown property: " + propertyName);
		} catch (IntrospectionException | IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
