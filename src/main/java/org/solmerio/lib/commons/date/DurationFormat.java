package org.solmerio.lib.commons.date;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The canonical text form of durations: a sequence of amounts with unit suffixes from largest to smallest unit (down to milliseconds), e.g.
 * "1d", "2h30m" or "45s" ("0s" for zero). Parsing also accepts whitespace between the parts, ISO-8601 durations
 * (e.g. "PT30S") and bare numbers, which are interpreted in a default unit.
 */
public final class DurationFormat {

	/** One part of a duration, e.g. "30m". */
	private static final Pattern PART = Pattern.compile("(\\d+)\\s*(ms|[dhms])\\s*");

	private DurationFormat() {
		// utility class
	}

	/** Formats the duration in the canonical form. */
	public static String format(Duration duration) {
		if (duration.isNegative()) {
			return "-" + format(duration.negated());
		}
		StringBuilder result = new StringBuilder();
		Duration rest = duration;
		EDurationUnit[] units = EDurationUnit.values();
		for (int i = units.length - 1; i >= 0; i--) {
			long amount = rest.dividedBy(units[i].getDuration());
			if (amount > 0) {
				result.append(amount).append(units[i].getSuffix());
				rest = rest.minus(units[i].getDuration().multipliedBy(amount));
			}
		}
		if (result.isEmpty()) {
			return "0" + EDurationUnit.SECONDS.getSuffix();
		}
		return result.toString();
	}

	/**
	 * Parses a duration.
	 *
	 * @param text
	 *            the duration in canonical form, ISO-8601 form or as bare number.
	 * @param defaultUnit
	 *            the unit of a bare number.
	 * @throws IllegalArgumentException
	 *             if the text is no valid duration.
	 */
	public static Duration parse(String text, EDurationUnit defaultUnit) {
		String trimmed = text.trim().toLowerCase(Locale.ROOT);
		boolean negative = trimmed.startsWith("-");
		if (negative) {
			trimmed = trimmed.substring(1).trim();
		}
		Duration duration = parseUnsigned(trimmed, defaultUnit, text);
		return negative ? duration.negated() : duration;
	}

	private static Duration parseUnsigned(String trimmed, EDurationUnit defaultUnit, String text) {
		try {
			if (trimmed.matches("\\d+")) {
				return defaultUnit.toDuration(Long.parseLong(trimmed));
			}
			if (trimmed.startsWith("p")) {
				return Duration.parse(trimmed.toUpperCase(Locale.ROOT));
			}
		} catch (NumberFormatException | DateTimeParseException | ArithmeticException e) {
			throw new IllegalArgumentException("Invalid duration: " + text, e);
		}
		Matcher matcher = PART.matcher(trimmed);
		Duration result = Duration.ZERO;
		int position = 0;
		while (position < trimmed.length() && matcher.find(position) && matcher.start() == position) {
			result = result.plus(unitForSuffix(matcher.group(2)).toDuration(Long.parseLong(matcher.group(1))));
			position = matcher.end();
		}
		if (position == 0 || position < trimmed.length()) {
			throw new IllegalArgumentException("Invalid duration: " + text);
		}
		return result;
	}

	private static EDurationUnit unitForSuffix(String suffix) {
		for (EDurationUnit unit : EDurationUnit.values()) {
			if (unit.getSuffix().equals(suffix)) {
				return unit;
			}
		}
		throw new IllegalArgumentException("Unknown duration unit: " + suffix);
	}
}
