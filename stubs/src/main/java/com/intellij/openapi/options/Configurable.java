// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.options;

import javax.swing.JComponent;

/** Stand-in: a page of the settings dialog. */
public interface Configurable {

	/** Returns the name of the page. */
	String getDisplayName();

	/** Creates the page's component. */
	JComponent createComponent();

	/** Returns whether the page holds changes not applied yet. */
	boolean isModified();

	/** Applies the page's changes. */
	void apply();

	/** Discards the page's changes. */
	void reset();
}
