package org.solmerio.engine.commons.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;

/** Conversions of configuration values that fail with a {@link SolmeRioException}. */
public final class CommonUtils {

	private CommonUtils() {
		// utility class
	}

	/** Compiles the regular expression. */
	public static Pattern compilePattern(String regex) throws SolmeRioException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid regular expression '" + regex + "': " + e.getDescription(), e);
		}
	}

	/** Returns the charset of the given name. */
	public static Charset obtainEncoding(String encodingName) throws SolmeRioException {
		try {
			return Charset.forName(encodingName);
		} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
			throw new SolmeRioException("Unsupported encoding '" + encodingName + "'", e);
		}
	}

	/** Parses the date with the {@link SimpleDateFormat} pattern; the whole string must match. */
	public static Date parseDate(String date, String pattern) throws SolmeRioException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			ParsePosition position = new ParsePosition(0);
			Date result = format.parse(date, position);
			if (result == null || position.getIndex() != date.length()) {
				throw new ParseException("Unparseable date: \"" + date + "\"",
						result == null ? position.getErrorIndex() : position.getIndex());
			}
			return result;
		} catch (ParseException e) {
			throw new SolmeRioException("Date '" + date + "' does not have the format " + pattern, e);
		}
	}

	/** Whether the value equals one of the options. */
	@SafeVarargs
	public static <T> boolean isOneOf(T value, T... options) {
		for (T option : options) {
			if (option == null ? value == null : option.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the value is contained in the options. */
	public static <T> boolean isOneOf(T value, Collection<? extends T> options) {
		return options.contains(value);
	}
}
