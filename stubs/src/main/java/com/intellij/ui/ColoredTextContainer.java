// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui;

/** Stand-in: takes styled text fragments. */
public interface ColoredTextContainer {

	/** Appends the fragment with the attributes. */
	void append(String fragment, SimpleTextAttributes attributes);
}
