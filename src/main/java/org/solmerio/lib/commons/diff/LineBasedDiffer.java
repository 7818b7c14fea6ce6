package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.regex.Patterns;

/** Compares texts line by line, optionally ignoring differences in whitespace. */
public class LineBasedDiffer extends DifferBase<String> {

	/** A line with its line break. */
	private static final Pattern LINE = Pattern.compile("([^\r\n]*)(\r\n|\r|\n|$)");

	/** Whether lines that differ only in whitespace are equal. */
	private final boolean ignoreWhitespace;

	/** Constructor. */
	public LineBasedDiffer(boolean ignoreWhitespace) {
		this.ignoreWhitespace = ignoreWhitespace;
	}

	/** Returns the chunks of all lines of the text; a missing ({@code null}) text has none. */
	@Override
	protected List<TextChunk> getChunks(@Nullable String text, boolean isLeft) {
		return getLineChunks(getElementText(text), 1, Integer.MAX_VALUE);
	}

	/** Returns the chunks of the (1-based) lines from the first to the last one (inclusive) of the text. */
	protected List<TextChunk> getLineChunks(String text, int firstLine, int lastLine) {
		List<TextChunk> chunks = new ArrayList<>();
		if (text.isEmpty()) {
			return chunks;
		}
		Matcher matcher = LINE.matcher(text);
		int line = 1;
		while (line <= lastLine && matcher.find()) {
			if (matcher.end() == matcher.start()) {
				break;
			}
			if (line >= firstLine) {
				chunks.add(new TextChunk(matcher.start(), matcher.end(1), line, line + 1, normalize(matcher.group(1))));
			}
			line++;
			if (matcher.end() == text.length()) {
				break;
			}
		}
		return chunks;
	}

	private String normalize(String line) {
		if (ignoreWhitespace) {
			return Patterns.WHITESPACE.matcher(line.strip()).replaceAll(" ");
		}
		return line;
	}

	/** Returns the text; a missing ({@code null}) text is empty. */
	@Override
	protected String getElementText(@Nullable String text) {
		if (text == null) {
			return "";
		}
		return text;
	}

	/** {@inheritDoc} */
	@Override
	protected String getDiffName() {
		return "line-based";
	}
}
