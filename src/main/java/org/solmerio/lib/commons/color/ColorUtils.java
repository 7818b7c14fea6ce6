package org.solmerio.lib.commons.color;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IntSummaryStatistics;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for colors. */
public final class ColorUtils {

	/** Pattern of HTML colors of the form {@code #AABBCC}. */
	public static final Pattern HTML_COLOR_PATTERN = Pattern.compile("#[0-9a-fA-F]{6}");

	private ColorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the color as HTML string of the form {@code #aabbcc}. */
	public static String toHtmlString(Color color) {
		return String.format(Locale.ROOT, "#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Returns the color of an HTML string of the form {@code #AABBCC} or of a simple color name (as the
	 * constants of {@link Color}, e.g. "red"), or {@code null} if it is neither.
	 */
	public static @Nullable Color fromString(@Nullable String string) {
		if (string == null) {
			return null;
		}
		if (HTML_COLOR_PATTERN.matcher(string).matches()) {
			return new Color(Integer.parseInt(string.substring(1), 16));
		}
		try {
			Field field = Color.class.getField(string);
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == Color.class) {
				return (Color) field.get(null);
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// not a color name
		}
		return null;
	}

	/**
	 * Returns the mix of the colors, with the given weight (between 0 and 1, clamped; NaN counts as 0) of
	 * the first color.
	 */
	public static Color blend(double weightOfFirst, Color first, Color second) {
		double weight = Double.isNaN(weightOfFirst) ? 0 : Math.clamp(weightOfFirst, 0.0, 1.0);
		return new Color(mix(weight, first.getRed(), second.getRed()),
				mix(weight, first.getGreen(), second.getGreen()), mix(weight, first.getBlue(), second.getBlue()),
				mix(weight, first.getAlpha(), second.getAlpha()));
	}

	private static int mix(double weight, int first, int second) {
		return (int) Math.round(weight * first + (1 - weight) * second);
	}

	/**
	 * Returns the color of the value in the gradient from the minimum color (at the minimum value) to the
	 * maximum color (at the maximum value). A minimum or maximum value of -1 stands for the minimum or
	 * maximum of the statistics. Values outside the range get the color of its nearer end; if the range is
	 * empty, the fallback color is returned.
	 */
	public static Color computeColorGradient(int value, int minValue, Color minColor, int maxValue, Color maxColor,
			IntSummaryStatistics statistics, Color fallbackColor) {
		int min = minValue == -1 ? statistics.getMin() : minValue;
		int max = maxValue == -1 ? statistics.getMax() : maxValue;
		if (statistics.getCount() == 0 && (minValue == -1 || maxValue == -1) || max <= min) {
			return fallbackColor;
		}
		return blend((double) (value - min) / (max - min), maxColor, minColor);
	}
}
