// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

/** Stand-in: more data keys of the platform. */
public class PlatformDataKeys extends CommonDataKeys {

	/** The selected item of a view. */
	public static final DataKey<Object> SELECTED_ITEM = DataKey.create("selectedItem");

	/** The selected items of a view. */
	public static final DataKey<Object[]> SELECTED_ITEMS = DataKey.create("selectedItems");
}
