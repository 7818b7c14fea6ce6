// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.concurrency.Promise;

/** Stand-in: builds data contexts from the data providers among a component and its parents. */
public class DataManager {

	private static final DataManager INSTANCE = new DataManager();

	/** Returns the data manager. */
	public static DataManager getInstance() {
		return INSTANCE;
	}

	/** Returns the context whose data comes from the innermost data provider at or above the component. */
	public DataContext getDataContext(Component component) {
		return dataId -> {
			for (Component current = component; current != null; current = current.getParent()) {
				if (current instanceof DataProvider provider) {
					Object data = provider.getData(dataId);
					if (data != null) {
						return data;
					}
				}
			}
			return null;
		};
	}

	/** Returns the context of the component that has the keyboard focus. */
	public Promise<DataContext> getDataContextFromFocusAsync() {
		return new Promise<>(CompletableFuture.completedFuture(
				getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner())));
	}
}
