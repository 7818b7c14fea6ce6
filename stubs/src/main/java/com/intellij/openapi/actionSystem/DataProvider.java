// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

/** Stand-in: a UI component that provides data by ID. */
@FunctionalInterface
public interface DataProvider {

	/** Returns the data with the ID, or null. */
	Object getData(String dataId);
}
