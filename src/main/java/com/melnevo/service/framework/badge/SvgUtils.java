package com.melnevo.service.framework.badge;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Text measurement for badge layout, with no instances.
 */
public final class SvgUtils {

	/**
	 * Desired fonts. The first one in the list, which is available, will be used.
	 */
	private static final List<String> DESIRED_FONTS = Arrays.asList("DejaVu Sans", "Verdana", "Geneva");

	/** Computes the width of the given text when rendered in an SVG image. */
	public static int computeTextWidth(String text) {
		// Identity transform with antialiasing and fractional metrics, so the width does not
		// depend on a screen scale.
		FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);
		Font font = determineFont();
		Rectangle2D textRectangle = font.getStringBounds(text, fontRenderContext);
		// Rounded up, so 41.2 becomes 42 and the text is never cut off.
		return (int) Math.ceil(textRectangle.getWidth());
	}

	/**
	 * Determines the font to use, preferring the {@link #DESIRED_FONTS} and using
	 * plain style with size 12.
	 */
	public static Font determineFont() {
		// Reads the font list on every call, so a text measurement costs a font lookup each time.
		Set<String> availableFontNames = CollectionUtils
				.asHashSet(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		for (String desiredFontName : DESIRED_FONTS) {
			if (availableFontNames.contains(desiredFontName)) {
				return new Font(desiredFontName, Font.PLAIN, 12);
			}
		}
		// Logical Java font; widths may differ from the font the SVG viewer picks, so text can fit
		// badly on hosts without the preferred fonts.
		return new Font("SansSerif", Font.PLAIN, 12);
	}

	/** Private constructor. This class is not meant to be instantiated. */
	private SvgUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
