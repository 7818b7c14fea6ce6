package org.solmerio.lib.commons.string;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for strings. All methods that take a string expect a non-null one unless stated. */
public final class StringUtils {

	/** The line separator of the platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** The empty string. */
	public static final String EMPTY_STRING = "";

	/** The escaping of line breaks, for {@link #escapeChars(String, Map)} and {@link #unescapeChars}. */
	public static final Map<String, String> ESCAPE_NEWLINE = Map.of("\n", "\\n");

	/** Line breaks of all platforms. */
	private static final Pattern LINE_BREAK = Pattern.compile("\r\n|\r|\n");

	/** Characters with a meaning in Markdown. */
	private static final String MARKDOWN_SPECIAL_CHARACTERS = "\\`*_{}[]<>()#+-.!|~";

	/** The random generator for {@link #randomString(int)}. */
	private static final Random RANDOM = new SecureRandom();

	private StringUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	// ---------------------------------------------------------------- emptiness

	/** Returns whether the string is null or empty. */
	public static boolean isEmpty(@Nullable String string) {
		return string == null || string.isEmpty();
	}

	/** Returns whether the string is null or empty. */
	public static boolean isEmptyOrNull(@Nullable String string) {
		return isEmpty(string);
	}

	/** Returns whether the string is null, empty or only whitespace. */
	public static boolean isBlank(@Nullable String string) {
		return string == null || string.isBlank();
	}

	/** Returns the string, or the alternative if it is null or empty. */
	public static String isEmptyOrElse(@Nullable String string, String alternative) {
		if (isEmpty(string)) {
			return alternative;
		}
		return string;
	}

	/** Returns the string, or the empty string if it is null. */
	public static String emptyIfNull(@Nullable String string) {
		if (string == null) {
			return EMPTY_STRING;
		}
		return string;
	}

	/** Returns the string, or null if it is empty. */
	public static @Nullable String nullIfEmpty(@Nullable String string) {
		if (isEmpty(string)) {
			return null;
		}
		return string;
	}

	/** Returns the string, or the default if it is null or empty. */
	public static String defaultIfNullOrEmpty(@Nullable String string, String defaultValue) {
		return isEmptyOrElse(string, defaultValue);
	}

	/** Returns the string, or the default if it is null. */
	public static String defaultIfNull(@Nullable String string, String defaultValue) {
		if (string == null) {
			return defaultValue;
		}
		return string;
	}

	/** Returns the first string if the condition holds, else the second. */
	public static String alternativeOnCondition(boolean condition, String ifTrue, String ifFalse) {
		if (condition) {
			return ifTrue;
		}
		return ifFalse;
	}

	// ---------------------------------------------------------------- bytes

	/** Returns the string of the bytes in the given encoding. */
	public static String bytesToString(byte[] bytes, Charset encoding) {
		return new String(bytes, encoding);
	}

	/** Returns the string of the given range of the UTF-8 bytes. */
	public static String bytesToString(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}

	/** Returns the UTF-8 bytes of the string. */
	public static byte[] stringToBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the string of the UTF-8 bytes, or null for null (e.g. a value a store does not hold). */
	public static @Nullable String bytesToString(byte @Nullable [] bytes) {
		if (bytes == null) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Returns the lower-case hex string of the bytes. */
	public static String encodeAsHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/** Returns the bytes of the hex string. */
	public static byte[] decodeFromHex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	/** Returns a stream of the UTF-8 bytes of the string. */
	public static InputStream toInputStream(String string) {
		return new ByteArrayInputStream(stringToBytes(string));
	}

	// ---------------------------------------------------------------- prefixes and suffixes

	/** Removes the prefix if the string starts with it. */
	public static String stripPrefix(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}

	/** Removes the prefix, compared ignoring case, if the string starts with it. */
	public static String stripPrefixIgnoreCase(String string, String prefix) {
		if (startsWithIgnoreCase(string, prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}

	/** Removes the suffix if the string ends with it. */
	public static String stripSuffix(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string.substring(0, string.length() - suffix.length());
		}
		return string;
	}

	/** Removes the prefix and suffix, once each. */
	public static String strip(String string, String prefixAndSuffix) {
		return stripSuffix(stripPrefix(string, prefixAndSuffix), prefixAndSuffix);
	}

	/** Removes all leading and trailing occurrences of the given string. */
	public static String stripAll(String string, String prefixAndSuffix) {
		if (prefixAndSuffix.isEmpty()) {
			return string;
		}
		String result = string;
		while (result.startsWith(prefixAndSuffix)) {
			result = result.substring(prefixAndSuffix.length());
		}
		while (result.endsWith(prefixAndSuffix)) {
			result = result.substring(0, result.length() - prefixAndSuffix.length());
		}
		return result;
	}

	/** Returns the stripped (of whitespace) string, or null if it is null or blank. */
	public static @Nullable String stripToNull(@Nullable String string) {
		if (string == null || string.isBlank()) {
			return null;
		}
		return string.strip();
	}

	/** Appends the suffix if the string does not end with it. */
	public static String ensureEndsWith(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string;
		}
		return string + suffix;
	}

	/** Prepends the prefix if the string does not start with it. */
	public static String ensureStartsWith(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string;
		}
		return prefix + string;
	}

	/** Returns the string followed by the separator and the suffix, or just the string if the suffix is empty. */
	public static String addSuffix(String string, String separator, @Nullable Object suffix) {
		if (suffix == null || suffix.toString().isEmpty()) {
			return string;
		}
		return string + separator + suffix;
	}

	/** Returns the prefix followed by the separator and the string, or just the string if the prefix is empty. */
	public static String addPrefix(String string, String separator, @Nullable String prefix) {
		if (isEmpty(prefix)) {
			return string;
		}
		return prefix + separator + string;
	}

	/** Returns the two strings joined by the separator. */
	public static String surroundWith(String separator, String first, String second) {
		return first + separator + second;
	}

	/** Returns the string in double quotes. */
	public static String surroundWithDoubleQuotes(String string) {
		return "\"" + string + "\"";
	}

	/** Returns the string in single quotes. */
	public static String surroundWithSingleQuotes(String string) {
		return "'" + string + "'";
	}

	/** Returns whether the string starts with one of the prefixes. */
	public static boolean startsWithOneOf(String string, String... prefixes) {
		return Arrays.stream(prefixes).anyMatch(string::startsWith);
	}

	/** Returns whether the string starts with one of the prefixes. */
	public static boolean startsWithOneOf(String string, Collection<String> prefixes) {
		return prefixes.stream().anyMatch(string::startsWith);
	}

	/** Returns whether the string ends with one of the suffixes. */
	public static boolean endsWithOneOf(String string, String... suffixes) {
		return Arrays.stream(suffixes).anyMatch(string::endsWith);
	}

	/** Returns whether the string ends with one of the suffixes. */
	public static boolean endsWithOneOf(String string, Collection<String> suffixes) {
		return suffixes.stream().anyMatch(string::endsWith);
	}

	/** Returns whether the string starts with the prefix, ignoring case. */
	public static boolean startsWithIgnoreCase(String string, String prefix) {
		return string.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	// ---------------------------------------------------------------- comparison and search

	/** Returns whether the strings are equal (both may be null). */
	public static boolean equals(@Nullable String first, @Nullable String second) {
		if (first == null) {
			return second == null;
		}
		return first.equals(second);
	}

	/** Returns whether the string equals one of the candidates. */
	public static boolean equalsOneOf(@Nullable String string, String... candidates) {
		return Arrays.asList(candidates).contains(string);
	}

	/** Returns whether the string contains the other one, ignoring case. */
	public static boolean containsIgnoreCase(String string, String part) {
		return string.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	/** Returns whether the string contains one of the parts, ignoring case. */
	public static boolean containsAnyIgnoreCase(String string, String... parts) {
		return Arrays.stream(parts).anyMatch(part -> containsIgnoreCase(string, part));
	}

	/** Returns whether the string contains one of the parts. */
	public static boolean containsOneOf(String string, String... parts) {
		return Arrays.stream(parts).anyMatch(string::contains);
	}

	/** Returns whether the string contains one of the parts. */
	public static boolean containsOneOf(String string, Collection<String> parts) {
		return parts.stream().anyMatch(string::contains);
	}

	/** Returns whether the string contains none of the characters. */
	public static boolean containsNone(String string, String characters) {
		return characters.chars().noneMatch(c -> string.indexOf(c) >= 0);
	}

	/** Returns whether the string is a (decimal) integer. */
	public static boolean isInteger(@Nullable String string) {
		if (isEmpty(string)) {
			return false;
		}
		try {
			Long.parseLong(string);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Returns how often the character occurs in the string. */
	public static int countCharacter(String string, char character) {
		return (int) string.chars().filter(c -> c == character).count();
	}

	/** Returns how often the character occurs at the start of the string, one after the other. */
	public static int countCharacterAtStart(String string, char character) {
		int count = 0;
		while (count < string.length() && string.charAt(count) == character) {
			count++;
		}
		return count;
	}

	/** Returns the index of the n-th (1-based) occurrence of the character, or -1. */
	public static int indexOfNthOccurrence(String string, char character, int n) {
		int index = -1;
		for (int i = 0; i < n; i++) {
			index = string.indexOf(character, index + 1);
			if (index < 0) {
				return -1;
			}
		}
		return index;
	}

	/** Returns the Levenshtein distance between the strings. */
	public static int editDistance(String first, String second) {
		int[] previous = new int[second.length() + 1];
		int[] current = new int[second.length() + 1];
		for (int j = 0; j <= second.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= first.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= second.length(); j++) {
				int cost = first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[second.length()];
	}

	// ---------------------------------------------------------------- parts

	/** Returns the part after the last separator, or the whole string if it does not contain it. */
	public static String getLastPart(String string, char separator) {
		return string.substring(string.lastIndexOf(separator) + 1);
	}

	/** Returns the part after the last separator, or the whole string if it does not contain it. */
	public static String getLastPart(String string, String separator) {
		int index = string.lastIndexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(index + separator.length());
	}

	/**
	 * Returns the last parts (separated by the separator, which joins them in the result), at most the given
	 * number.
	 */
	public static String getLastPart(String string, String separator, int count) {
		List<String> parts = splitToList(string, Pattern.quote(separator));
		return String.join(separator, parts.subList(Math.max(0, parts.size() - count), parts.size()));
	}

	/** Returns the part before the first separator, or the whole string if it does not contain it. */
	public static String getFirstPart(String string, char separator) {
		int index = string.indexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(0, index);
	}

	/** Returns the part before the first separator, or the whole string if it does not contain it. */
	public static String getFirstPart(String string, String separator) {
		int index = string.indexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(0, index);
	}

	/** Returns the part before the last separator, or the whole string if it does not contain it. */
	public static String removeLastPart(String string, char separator) {
		int index = string.lastIndexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(0, index);
	}

	/**
	 * Splits the string at the first separator into the parts before and after it. Without separator, the
	 * second part is empty.
	 */
	public static Pair<String, String> splitAtFirst(String string, char separator) {
		return splitAt(string, string.indexOf(separator), 1);
	}

	/** Like {@link #splitAtFirst(String, char)} with a separator string. */
	public static Pair<String, String> splitAtFirst(String string, String separator) {
		return splitAt(string, string.indexOf(separator), separator.length());
	}

	/**
	 * Splits the string at the last separator into the parts before and after it. Without separator, the
	 * second part is empty.
	 */
	public static Pair<String, String> splitAtLast(String string, char separator) {
		return splitAt(string, string.lastIndexOf(separator), 1);
	}

	/** Like {@link #splitAtLast(String, char)} with a separator string. */
	public static Pair<String, String> splitAtLast(String string, String separator) {
		return splitAt(string, string.lastIndexOf(separator), separator.length());
	}

	private static Pair<String, String> splitAt(String string, int index, int separatorLength) {
		if (index < 0) {
			return new Pair<>(string, "");
		}
		return new Pair<>(string.substring(0, index), string.substring(index + separatorLength));
	}

	/** Returns the first characters of the string, at most the given number. */
	public static String getFirstCharacters(String string, int count) {
		return string.substring(0, Math.min(count, string.length()));
	}

	/** Returns the last characters of the string, at most the given number. */
	public static String getLastCharacters(String string, int count) {
		return string.substring(Math.max(0, string.length() - count));
	}

	/** Returns the string between the first occurrence of start and the following occurrence of end, or null. */
	public static @Nullable String substringBetween(String string, String start, String end) {
		int startIndex = string.indexOf(start);
		if (startIndex < 0) {
			return null;
		}
		int endIndex = string.indexOf(end, startIndex + start.length());
		if (endIndex < 0) {
			return null;
		}
		return string.substring(startIndex + start.length(), endIndex);
	}

	// ---------------------------------------------------------------- splitting

	/** Splits the string at line breaks of any platform; a line break at its end starts no further (empty) line. */
	public static String[] splitLines(@Nullable String string) {
		if (string == null) {
			return new String[0];
		}
		String[] lines = LINE_BREAK.split(string, -1);
		if (lines.length > 1 && lines[lines.length - 1].isEmpty()) {
			return Arrays.copyOf(lines, lines.length - 1);
		}
		return lines;
	}

	/** Splits the string at line breaks of any platform. */
	public static List<String> splitLinesAsList(@Nullable String string) {
		return new ArrayList<>(Arrays.asList(splitLines(string)));
	}

	/** Returns the first line of the string. */
	public static String getFirstLine(String string) {
		return splitLines(string)[0];
	}

	/** Returns the first lines of the string, at most the given number. */
	public static String retainHeadLines(String string, int lineCount) {
		String[] lines = splitLines(string);
		return String.join("\n", Arrays.copyOf(lines, Math.min(lineCount, lines.length)));
	}

	/** Returns the number of lines of the string (the empty string has one line). */
	public static int countLines(String string) {
		return LINE_BREAK.split(string, -1).length;
	}

	/** Returns the number of lines of the string; optionally, a trailing empty line is not counted. */
	public static int countLines(String string, boolean ignoreTrailingEmptyLine) {
		String[] lines = LINE_BREAK.split(string, -1);
		if (ignoreTrailingEmptyLine && lines.length > 1 && lines[lines.length - 1].isEmpty()) {
			return lines.length - 1;
		}
		return lines.length;
	}

	/** Splits the string at each occurrence of the separator (kept as is, no regex). */
	public static String[] split(String string, String separator) {
		return splitToList(string, Pattern.compile(Pattern.quote(separator))).toArray(new String[0]);
	}

	/**
	 * Splits the string at each match of the separator regex (e.g. "\\s+" or "\\|") like {@link String#split(String)}:
	 * leading empty parts are kept, trailing ones dropped.
	 */
	public static List<String> splitToList(@Nullable String string, String separator) {
		if (isEmpty(string)) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(string.split(separator)));
	}

	/** Splits the string at each match of the pattern; empty parts are kept. */
	public static List<String> splitToList(@Nullable String string, Pattern separator) {
		if (isEmpty(string)) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(separator.split(string, -1)));
	}

	/** Splits the string at each occurrence of the separator into at most the given number of parts. */
	public static String[] splitByWholeSeparator(String string, String separator, int maxParts) {
		return string.split(Pattern.quote(separator), maxParts);
	}

	/**
	 * Splits the string at the separators and returns both the parts and the separators, in order. Empty
	 * parts are left out.
	 */
	public static List<String> splitKeepingSeparators(String string, String[] separators) {
		List<String> result = new ArrayList<>();
		int partStart = 0;
		int i = 0;
		while (i < string.length()) {
			String found = null;
			for (String separator : separators) {
				if (!separator.isEmpty() && string.startsWith(separator, i)) {
					found = separator;
					break;
				}
			}
			if (found == null) {
				i++;
				continue;
			}
			if (i > partStart) {
				result.add(string.substring(partStart, i));
			}
			result.add(found);
			i += found.length();
			partStart = i;
		}
		if (partStart < string.length()) {
			result.add(string.substring(partStart));
		}
		return result;
	}

	/** Splits the string at the separator, but not inside the (not nested) opening and closing brackets. */
	public static List<String> splitTopLevel(String string, char separator, char open, char close) {
		List<String> result = new ArrayList<>();
		int depth = 0;
		StringBuilder current = new StringBuilder();
		for (char c : string.toCharArray()) {
			if (c == open) {
				depth++;
			} else if (c == close && depth > 0) {
				depth--;
			}
			if (c == separator && depth == 0) {
				result.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		result.add(current.toString());
		return result;
	}

	/**
	 * Splits the string at the separator, unless a backslash escapes it; the escaping backslashes are
	 * removed. Inverse of {@link #concatWithEscapeCharacter(Collection, char)}.
	 */
	public static List<String> splitWithEscapeCharacter(String string, char separator) {
		return splitWithEscapeCharacter(string, Pattern.quote(String.valueOf(separator)));
	}

	/**
	 * Like {@link #splitWithEscapeCharacter(String, char)} with the separator given as regular expression, e.g.
	 * {@code "\\n"} for line breaks.
	 */
	public static List<String> splitWithEscapeCharacter(@Nullable String string, String separatorRegex) {
		List<String> result = new ArrayList<>();
		if (isEmpty(string)) {
			return result;
		}
		Matcher separator = Pattern.compile(separatorRegex).matcher(string);
		StringBuilder current = new StringBuilder();
		int i = 0;
		while (i < string.length()) {
			char c = string.charAt(i);
			if (c == '\\' && i + 1 < string.length()) {
				if (separator.region(i + 1, string.length()).lookingAt()) {
					current.append(separator.group());
					i = separator.end();
					continue;
				}
				if (string.charAt(i + 1) == '\\') {
					current.append('\\');
					i += 2;
					continue;
				}
			}
			if (separator.region(i, string.length()).lookingAt()) {
				result.add(current.toString());
				current.setLength(0);
				i = separator.end();
			} else {
				current.append(c);
				i++;
			}
		}
		result.add(current.toString());
		return result;
	}

	// ---------------------------------------------------------------- joining

	/** Joins the string values of the elements, one per line. */
	public static String concat(@Nullable Iterable<?> elements) {
		return concat(elements, LINE_SEPARATOR);
	}

	/** Joins the string values of the elements with the separator. */
	public static String concat(@Nullable Iterable<?> elements, String separator) {
		if (elements == null) {
			return EMPTY_STRING;
		}
		StringBuilder result = new StringBuilder();
		Iterator<?> iterator = elements.iterator();
		while (iterator.hasNext()) {
			result.append(iterator.next());
			if (iterator.hasNext()) {
				result.append(separator);
			}
		}
		return result.toString();
	}

	/** Joins the string values of the elements with the separator. */
	public static String concat(@Nullable Object[] elements, String separator) {
		if (elements == null) {
			return EMPTY_STRING;
		}
		return concat(Arrays.asList(elements), separator);
	}

	/** Joins the strings with the separator, escaping separators and backslashes inside them. */
	public static String concatWithEscapeCharacter(Collection<String> strings, char separator) {
		return concatWithEscapeCharacter(strings, String.valueOf(separator));
	}

	/** Like {@link #concatWithEscapeCharacter(Collection, char)} with a separator string. */
	public static String concatWithEscapeCharacter(Collection<String> strings, String separator) {
		return strings.stream().map(s -> s.replace("\\", "\\\\").replace(separator, "\\" + separator))
				.collect(Collectors.joining(separator));
	}

	/** Joins the strings with the delimiter, but with the last delimiter before the last one. */
	public static String joinDifferentLastDelimiter(List<String> strings, String delimiter, String lastDelimiter) {
		if (strings.size() <= 1) {
			return concat(strings, delimiter);
		}
		return concat(strings.subList(0, strings.size() - 1), delimiter) + lastDelimiter + strings.getLast();
	}

	/** Returns the string of the map, one entry per line. */
	public static String toString(Map<?, ?> map) {
		return map.entrySet().stream().map(entry -> entry.getKey() + " = " + entry.getValue())
				.collect(Collectors.joining(LINE_SEPARATOR));
	}

	// ---------------------------------------------------------------- changing

	/** Returns the string with the first letter in upper case. */
	public static String capitalize(String string) {
		if (string.isEmpty()) {
			return string;
		}
		return Character.toUpperCase(string.charAt(0)) + string.substring(1);
	}

	/** Returns the string with the first letter in upper case. */
	public static String toFirstUpper(String string) {
		return capitalize(string);
	}

	/** Returns the string with the first letter in lower case. */
	public static String uncapitalize(String string) {
		if (string.isEmpty()) {
			return string;
		}
		return Character.toLowerCase(string.charAt(0)) + string.substring(1);
	}

	/** Returns the string with the first letter in lower case. */
	public static String decapitalize(String string) {
		return uncapitalize(string);
	}

	/** Returns "a-b-c" as "aBC". */
	public static String kebabCaseToCamelCase(String string) {
		StringBuilder result = new StringBuilder();
		boolean upper = false;
		for (char c : string.toCharArray()) {
			if (c == '-') {
				upper = true;
			} else {
				result.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return result.toString();
	}

	/** Returns "camelCaseString" as "CAMEL_CASE_STRING". */
	public static String camelCaseToUnderscored(String string) {
		return string.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
	}

	/** Returns the word, adding an "s" unless the count is 1 (e.g. "items" for 2); callers put the count before it. */
	public static String pluralize(String word, int count) {
		if (count == 1) {
			return word;
		}
		return word + "s";
	}

	/** Returns a string of the character repeated the given number of times. */
	public static String fillString(int length, char character) {
		return String.valueOf(character).repeat(Math.max(0, length));
	}

	/** Returns the string repeated the given number of times. */
	public static String repeat(String string, int count) {
		return string.repeat(Math.max(0, count));
	}

	/** Returns the string reversed. */
	public static String reverse(String string) {
		return new StringBuilder(string).reverse().toString();
	}

	/** Returns the string cut to the given length. */
	public static String truncate(String string, int maxLength) {
		return getFirstCharacters(string, maxLength);
	}

	/** Returns the string cut so that, with the suffix appended if cut, it has at most the given length. */
	public static String truncate(String string, int maxLength, String suffix) {
		if (string.length() <= maxLength) {
			return string;
		}
		return string.substring(0, Math.max(0, maxLength - suffix.length())) + suffix;
	}

	/** Returns the string cut so that, with "..." appended if cut, it has at most the given length. */
	public static String truncateWithThreeDots(String string, int maxLength) {
		return truncate(string, maxLength, "...");
	}

	/** Returns the string cut so that, with "\u2026" appended if cut, it has at most the given length. */
	public static String truncateWithEllipsis(String string, int maxLength) {
		return truncate(string, maxLength, "\u2026");
	}

	/** Returns the string with all occurrences of the given strings removed. */
	public static String removeAll(String string, String... toRemove) {
		String result = string;
		for (String part : toRemove) {
			result = result.replace(part, EMPTY_STRING);
		}
		return result;
	}

	/** Returns the string with all occurrences of the given string removed. */
	public static String remove(String string, String toRemove) {
		return string.replace(toRemove, EMPTY_STRING);
	}

	/** Returns the string without any whitespace. */
	public static String removeWhitespace(String string) {
		return string.replaceAll("\\s+", EMPTY_STRING);
	}

	/** Returns the string without the whitespace at the start of each line. */
	public static String removeWhitespaceAtBeginningOfLine(String string) {
		return Pattern.compile("^[ \\t]+", Pattern.MULTILINE).matcher(string).replaceAll(EMPTY_STRING);
	}

	/** Returns the string without double quotes. */
	public static String removeDoubleQuotes(String string) {
		return remove(string, "\"");
	}

	/** Returns the string without single quotes. */
	public static String removeSingleQuotes(String string) {
		return remove(string, "'");
	}

	/** Replaces all matches of the pattern with the replacement (which may refer to groups). */
	public static String replaceAll(String string, Pattern pattern, String replacement) {
		return pattern.matcher(string).replaceAll(replacement);
	}

	/** Replaces each occurrence of a key of the map with its value. */
	public static String replaceFromMap(String string, Map<String, String> replacements) {
		String result = string;
		for (Map.Entry<String, String> entry : replacements.entrySet()) {
			result = result.replace(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/** Replaces the matches of each pattern with its replacement, one pattern after the other. */
	public static String applyAllReplacements(String string, PairList<Pattern, String> replacements) {
		String result = string;
		for (int i = 0; i < replacements.size(); i++) {
			result = replacements.getFirst(i).matcher(result).replaceAll(replacements.getSecond(i));
		}
		return result;
	}

	/** Replaces the line breaks of any platform with the given one. */
	public static String replaceLineBreaks(String string, String lineBreak) {
		return LINE_BREAK.matcher(string).replaceAll(Matcher.quoteReplacement(lineBreak));
	}

	/** Replaces the line breaks of any platform with "\n". */
	public static String normalizeLineSeparatorsPlatformIndependent(String string) {
		return replaceLineBreaks(string, "\n");
	}

	/** Replaces the line breaks of any platform with those of this platform. */
	public static String normalizeLineSeparatorsPlatformSpecific(String string) {
		return replaceLineBreaks(string, LINE_SEPARATOR);
	}

	/** Prefixes each of the characters in the string with a backslash. */
	public static String escapeChars(String string, Collection<Character> characters) {
		StringBuilder result = new StringBuilder();
		for (char c : string.toCharArray()) {
			if (characters.contains(c)) {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}

	/** Replaces each key of the map (the character to escape) with its value (the escaped form). */
	public static String escapeChars(String string, Map<String, String> escapes) {
		return replaceFromMap(string, escapes);
	}

	/** Replaces each value of the map (the escaped form) with its key. */
	public static String unescapeChars(String string, Map<String, String> escapes) {
		String result = string;
		for (Map.Entry<String, String> entry : escapes.entrySet()) {
			result = result.replace(entry.getValue(), entry.getKey());
		}
		return result;
	}

	/** Prefixes the characters with a meaning in Markdown with a backslash. */
	public static String escapeMarkdownChars(String string) {
		StringBuilder result = new StringBuilder();
		for (char c : string.toCharArray()) {
			if (MARKDOWN_SPECIAL_CHARACTERS.indexOf(c) >= 0) {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}

	// ---------------------------------------------------------------- other

	/** Returns the value as percentage with at most one decimal, e.g. 0.256 as "25.6%". */
	public static String formatAsPercentage(double value) {
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value * 100) + "%";
	}

	/** Returns the stack trace of the throwable. */
	public static String obtainStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Returns a random string of letters and digits of the given length. */
	public static String randomString(int length) {
		String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder result = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			result.append(characters.charAt(RANDOM.nextInt(characters.length())));
		}
		return result.toString();
	}

}
