// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;

import java.awt.Graphics;
import java.awt.Rectangle;

/** Stand-in: paints a marker of a line into the editor's gutter. */
public interface LineMarkerRenderer {

	/** Paints the marker into the rectangle of the line. */
	void paint(Editor editor, Graphics graphics, Rectangle rectangle);
}
