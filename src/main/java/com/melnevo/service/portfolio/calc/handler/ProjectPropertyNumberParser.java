package com.melnevo.service.portfolio.calc.handler;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Interprets free-text project property values - such as "1,234.56",
 * "4.567,89" or "1 234,56kg" - as numbers. Whitespace, space-like unicode
 * separators and non-numeric decorations (e.g. units) are ignored; it is fully
 * locale-neutral, so it infers the decimal separator and thousands grouping
 * from the text itself. In ambiguous cases ("1.234", "12,50") a separator may
 * be read as "decimal vs. thousands" - so parsing is lenient by design and not
 * meant for finance apps ;-)
 */
public final class ProjectPropertyNumberParser {

	/**
	 * Any whitespace, space separator (category Zs, incl. the narrow no-break
	 * space often used as a thousands separator) or a byte order mark.
	 */
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("[\\s\\p{Zs}\\uFEFF]+");

	/** Non-numeric decorations before and after the number, e.g. units. */
	private static final Pattern DECORATION_PATTERN = Pattern.compile("^[^0-9+\\-.]*|[^0-9]*$");

	/** A digit group followed by dot-separated blocks of exactly three digits. */
	private static final Pattern DOT_THOUSANDS_PATTERN = Pattern.compile("[1-9][0-9]{0,2}(\\.[0-9]{3})+");

	/** A digit group followed by comma-separated blocks of exactly three digits. */
	private static final Pattern COMMA_THOUSANDS_PATTERN = Pattern.compile("[1-9][0-9]{0,2}(,[0-9]{3})+");

	private ProjectPropertyNumberParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the project property value as number.
	 *
	 * @return the number or {@code null}, if the value is not a number
	 */
	public static @Nullable Double parse(String propertyValue) {
		// Whitespace goes first so that "1 234,56" becomes "1234,56" before any separator logic
		// sees it; otherwise the space would split the number.
		String normalized = WHITESPACE_PATTERN.matcher(propertyValue).replaceAll("");
		// Strips leading text up to a digit, sign or dot and trailing non-digits, e.g. "1
		// 234,56kg" becomes "1234,56". A trailing separator such as "12." loses its dot here.
		normalized = DECORATION_PATTERN.matcher(normalized).replaceAll("");
		// Input holding no digits, such as "n/a", ends up empty and counts as not a number.
		if (normalized.isEmpty()) {
			return null;
		}

		String sign = "";
		// Only one leading sign is taken off; the separator logic below is meant to see an
		// unsigned digit string.
		if (normalized.startsWith("+") || normalized.startsWith("-")) {
			sign = normalized.substring(0, 1);
			normalized = normalized.substring(1);
		}

		try {
			double value = Double.parseDouble(sign + normalizeSeparators(normalized));
			// Very large values such as "1e999" parse to infinity, so they are reported as no
			// number rather than an infinite value.
			return Double.isFinite(value) ? value : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Converts a grouped, unsigned number to a {@link Double#parseDouble}-compatible string. */
	private static String normalizeSeparators(String unsignedNumber) {
		// Only the last position of each separator matters, e.g. "1.234,5" has lastDot 1 and
		// lastComma 5, so the comma is the decimal point and the result is "1234.5".
		int lastDot = unsignedNumber.lastIndexOf('.');
		int lastComma = unsignedNumber.lastIndexOf(',');
		if (lastDot >= 0 && lastComma >= 0) {
			// both separators present: whichever comes last is the decimal separator
			return lastDot > lastComma
					? unsignedNumber.replace(",", "")
					: unsignedNumber.replace(".", "").replace(',', '.');
		}
		// Only commas are present: "1,234,567" becomes "1234567", but "12,50" and "1234,567" do
		// not match the grouping pattern and become "12.50" and "1234.567".
		if (lastComma >= 0) {
			// comma with a single digit group before blocks of exactly 3 digits:
			// thousands separator, e.g. "1,234,567" - everything else is the decimal comma
			return COMMA_THOUSANDS_PATTERN.matcher(unsignedNumber).matches()
					? unsignedNumber.replace(",", "")
					: unsignedNumber.replace(',', '.');
		}
		// no comma: a dot followed only by blocks of exactly 3 digits is a thousands separator
		boolean isDotThousandsGrouped = lastDot >= 0 && DOT_THOUSANDS_PATTERN.matcher(unsignedNumber).matches();
		// "1.234" and "12.345.678" count as grouped and lose their dots, while "1.5", "0.123" and
		// "1234.567" stay as plain decimals.
		return isDotThousandsGrouped ? unsignedNumber.replace(".", "") : unsignedNumber;
	}
}
