package com.melnevo.core.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class of parsers of CSV files (by default separated by semicolons, values may be quoted with double quotes,
 * quotes in quoted values are doubled). The first row that is no comment line is the header; each further row is
 * mapped to an element by {@link #mapRow(List)}. The parsed elements can be iterated.
 *
 * @param <T>
 *            the type of the elements of the rows.
 */
public abstract class CSVParserBase<T> implements Iterable<T> {

	private final Configuration configuration;

	/** The parsed elements, or null before parsing. */
	private @Nullable List<T> elements;

	/** Constructor. */
	protected CSVParserBase(Configuration configuration) {
		this.configuration = configuration;
	}

	/** Parses the CSV. */
	public void parse(Reader reader) throws IOException {
		List<T> parsed = new ArrayList<>();
		boolean headerRead = !configuration.hasHeader;
		for (String line : readLogicalLines(reader)) {
			if (line.isEmpty() && configuration.skipEmptyLines) {
				continue;
			}
			if (configuration.commentLinePattern != null && configuration.commentLinePattern.matcher(line).find()) {
				continue;
			}
			List<String> row = splitRow(line);
			if (!headerRead) {
				processHeaderRow(row.toArray(String[]::new));
				headerRead = true;
				continue;
			}
			T element = mapRow(row);
			if (element != null) {
				parsed.add(element);
			}
		}
		elements = parsed;
	}

	/** Parses the CSV, rethrowing I/O errors unchecked. */
	public void parseAndWrapExceptions(Reader reader) {
		try {
			parse(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Called with the header row. */
	protected abstract void processHeaderRow(String[] header);

	/** Maps a row (other than the header) to its element, or null to skip it. */
	protected abstract @Nullable T mapRow(List<String> row);

	/** Fails unless the CSV was parsed. */
	protected void assertDataWasParsed() {
		CCSMAssert.isTrue(elements != null, "The CSV data has not been parsed yet");
	}

	/** Returns the parsed elements. */
	public List<T> getElements() {
		assertDataWasParsed();
		return elements;
	}

	@Override
	public Iterator<T> iterator() {
		return getElements().iterator();
	}

	/** Reads the lines, keeping line breaks inside quoted values. */
	private List<String> readLogicalLines(Reader reader) throws IOException {
		StringBuilder content = new StringBuilder();
		char[] buffer = new char[8192];
		int read;
		while ((read = reader.read(buffer)) != -1) {
			content.append(buffer, 0, read);
		}
		String text = content.toString().replace("\r\n", "\n").replace('\r', '\n');
		List<String> lines = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == configuration.quote) {
				inQuotes = !inQuotes;
			}
			if (c == '\n' && !inQuotes) {
				lines.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		if (!current.isEmpty()) {
			lines.add(current.toString());
		}
		return lines;
	}

	/** Splits a line into its values. */
	private List<String> splitRow(String line) {
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == configuration.quote) {
				if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == configuration.quote) {
					value.append(c);
					i++;
				} else {
					inQuotes = !inQuotes;
				}
			} else if (c == configuration.separator && !inQuotes) {
				values.add(finishValue(value));
			} else {
				value.append(c);
			}
		}
		values.add(finishValue(value));
		return values;
	}

	/** Returns the collected value (trimmed if configured) and clears the builder. */
	private String finishValue(StringBuilder value) {
		String result = value.toString();
		value.setLength(0);
		if (configuration.trimValues) {
			return result.strip();
		}
		return result;
	}

	/** The format of the CSV. */
	public static class Configuration {

		private char separator = ';';

		private char quote = '"';

		private boolean hasHeader = true;

		private boolean trimValues = true;

		private boolean skipEmptyLines = true;

		private @Nullable Pattern commentLinePattern;

		/** Sets the separator of values (default ';'). */
		public Configuration setSeparator(char separator) {
			this.separator = separator;
			return this;
		}

		/** Sets the quote character (default '"'). */
		public Configuration setQuote(char quote) {
			this.quote = quote;
			return this;
		}

		/** Sets whether the first row is a header (default true). */
		public Configuration setHasHeader(boolean hasHeader) {
			this.hasHeader = hasHeader;
			return this;
		}

		/** Sets whether values are trimmed (default true). */
		public Configuration setTrimValues(boolean trimValues) {
			this.trimValues = trimValues;
			return this;
		}

		/** Sets whether empty lines are skipped (default true). */
		public Configuration setSkipEmptyLines(boolean skipEmptyLines) {
			this.skipEmptyLines = skipEmptyLines;
			return this;
		}

		/** Sets the regex of lines that are skipped as comments (found anywhere in the line, use ^ to anchor). */
		public Configuration setCommentLinePattern(String regex) {
			this.commentLinePattern = Pattern.compile(regex);
			return this;
		}
	}
}
