// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JEditorPane;

/** Stand-in: Swing helpers. */
public class SwingHelper {

	/** Creates a read-only HTML view with the given font and colors (null for the defaults). */
	public static JEditorPane createHtmlViewer(boolean carryTextOver, Font font, Color background, Color foreground) {
		JEditorPane viewer = new JEditorPane("text/html", "");
		viewer.setEditable(false);
		if (font != null) {
			viewer.setFont(font);
		}
		viewer.setOpaque(background != null);
		if (background != null) {
			viewer.setBackground(background);
		}
		if (foreground != null) {
			viewer.setForeground(foreground);
		}
		return viewer;
	}
}
