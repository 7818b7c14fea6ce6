package org.solmerio.lib.commons.string;

import java.util.Arrays;

/**
 * Converts between character offsets (0-based) and line numbers (1-based) of a text. Any of "\n", "\r\n"
 * and "\r" ends a line.
 */
public class LineOffsetConverter {

	/** The offsets at which the lines start; index 0 is line 1. */
	private final int[] lineStarts;

	/** The length of the text. */
	private final int textLength;

	/** Constructor. */
	public LineOffsetConverter(String text) {
		int[] starts = new int[16];
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n')) {
				if (count == starts.length) {
					starts = Arrays.copyOf(starts, count * 2);
				}
				starts[count++] = i + 1;
			}
		}
		lineStarts = Arrays.copyOf(starts, count);
		textLength = text.length();
	}

	/** Returns the (1-based) line of the offset. Offsets beyond the text belong to the last line. */
	public int getLine(int offset) {
		int index = Arrays.binarySearch(lineStarts, offset);
		if (index >= 0) {
			return index + 1;
		}
		return Math.max(1, -index - 1);
	}

	/**
	 * Returns the offset at which the (1-based) line starts. For the line after the last one, this is the
	 * length of the text.
	 */
	public int getOffset(int line) {
		if (line < 1) {
			throw new IllegalArgumentException("Lines start at 1, but got " + line);
		}
		if (line > lineStarts.length) {
			return textLength;
		}
		return lineStarts[line - 1];
	}

	/** Returns whether the (1-based) line is one of the text's lines. */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= lineStarts.length;
	}

	/** Returns the number of lines. */
	public int getLineCount() {
		return lineStarts.length;
	}
}
