// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui;

import java.awt.Color;

/** Stand-in: a color with a variant for dark themes; the stand-in always uses the light one. */
public class JBColor extends Color {

	private static final long serialVersionUID = 1L;

	/** Red. */
	public static final JBColor RED = new JBColor(Color.RED, Color.RED);

	/** Green. */
	public static final JBColor GREEN = new JBColor(new Color(0x00, 0x80, 0x00), Color.GREEN);

	/** Orange. */
	public static final JBColor ORANGE = new JBColor(Color.ORANGE, Color.ORANGE);

	/** Constructor. */
	public JBColor(Color regular, Color dark) {
		super(regular.getRGB(), true);
	}
}
