// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.editor;

/** Stand-in: a text editor. */
public interface Editor {

	/** Returns the edited document. */
	Document getDocument();
}
