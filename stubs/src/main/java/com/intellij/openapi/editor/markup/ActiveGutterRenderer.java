// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;

import java.awt.event.MouseEvent;

/** Stand-in: a gutter marker that reacts to clicks. */
public interface ActiveGutterRenderer extends LineMarkerRenderer {

	/** Returns whether the click is handled by the marker. */
	boolean canDoAction(MouseEvent event);

	/** Handles the click. */
	void doAction(Editor editor, MouseEvent event);
}
