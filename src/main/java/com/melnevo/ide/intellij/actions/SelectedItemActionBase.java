package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.DumbAwareAction;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

/**
 * Action on the selected item of a view, shown only when an item of the given type is selected. Text and description
 * come from the caller's message bundle under the keys "&lt;Caller&gt;.text" and "&lt;Caller&gt;.description".
 */
public abstract class SelectedItemActionBase<T> extends DumbAwareAction {

	/** The type of items the action works on. */
	private final Class<T> itemClass;

	/** Constructor. */
	protected SelectedItemActionBase(Class<?> caller, Class<T> itemClass) {
		super(MessageBundles.getMessage(caller, caller.getSimpleName() + ".text"),
				MessageBundles.getMessage(caller, caller.getSimpleName() + ".description"), null);
		this.itemClass = itemClass;
	}

	@Override
	public void update(AnActionEvent event) {
		Object item = event.getData(PlatformDataKeys.SELECTED_ITEM);
		boolean applicable = itemClass.isInstance(item);
		event.getPresentation().setVisible(applicable);
		event.getPresentation().setEnabled(applicable && isActionEnabled(itemClass.cast(item)));
	}

	@Override
	public void actionPerformed(AnActionEvent event) {
		Object item = event.getData(PlatformDataKeys.SELECTED_ITEM);
		if (itemClass.isInstance(item)) {
			performAction(itemClass.cast(item), event);
		}
	}

	/** Returns whether the action can be performed on the item; by default it can. */
	protected boolean isActionEnabled(T item) {
		return item != null;
	}

	/** Performs the action on the selected item. */
	protected abstract void performAction(T item, AnActionEvent event);
}
