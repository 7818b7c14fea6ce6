// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui;

import java.awt.Color;

/** Stand-in: the style and colors of a text fragment. */
public final class SimpleTextAttributes {

	/** Plain style. */
	public static final int STYLE_PLAIN = 0;

	/** Bold style flag. */
	public static final int STYLE_BOLD = 1;

	/** Italic style flag. */
	public static final int STYLE_ITALIC = 2;

	/** Regular text. */
	public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);

	/** Gray text. */
	public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);

	/** Link text. */
	public static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.BLUE);

	private final int style;
	private final Color fgColor;
	private final Color bgColor;
	private final Color waveColor;

	/** Constructor. */
	public SimpleTextAttributes(int style, Color fgColor) {
		this(style, fgColor, null, null);
	}

	private SimpleTextAttributes(int style, Color fgColor, Color bgColor, Color waveColor) {
		this.style = style;
		this.fgColor = fgColor;
		this.bgColor = bgColor;
		this.waveColor = waveColor;
	}

	/** Returns attributes with the given style and colors. */
	public SimpleTextAttributes derive(int style, Color fgColor, Color bgColor, Color waveColor) {
		return new SimpleTextAttributes(style, fgColor, bgColor, waveColor);
	}

	/** Returns the style flags. */
	public int getStyle() {
		return style;
	}

	/** Returns the text color, or null. */
	public Color getFgColor() {
		return fgColor;
	}

	/** Returns the background color, or null. */
	public Color getBgColor() {
		return bgColor;
	}

	/** Returns the color of wavy underlines, or null. */
	public Color getWaveColor() {
		return waveColor;
	}
}
