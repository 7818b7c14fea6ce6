// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.editor.markup;

/** Stand-in: what a highlighter covers. */
public enum HighlighterTargetArea {

	/** Exactly its range. */
	EXACT_RANGE,

	/** The whole lines of its range. */
	LINES_IN_RANGE
}
