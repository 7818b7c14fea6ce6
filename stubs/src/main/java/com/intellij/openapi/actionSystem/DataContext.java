// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

/** Stand-in: the data available where an action is invoked. */
@FunctionalInterface
public interface DataContext {

	/** Returns the data with the ID, or null. */
	Object getData(String dataId);

	/** Returns the data of the key, or null. */
	default <T> T getData(DataKey<T> key) {
		return key.getData(this);
	}
}
