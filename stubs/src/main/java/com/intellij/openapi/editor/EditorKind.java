// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.editor;

/** Stand-in: the kinds of editors. */
public enum EditorKind {

	/** An editor not typed otherwise. */
	UNTYPED,

	/** The main editor of a file. */
	MAIN_EDITOR,

	/** An editor in a diff view. */
	DIFF,

	/** An editor of a console. */
	CONSOLE
}
