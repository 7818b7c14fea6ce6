package org.solmerio.lib.commons.diff;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A piece of a text that a differ compares as a whole (e.g. a line). Two chunks are equal if their
 * contents are; the positions only locate the chunk in its text.
 */
public class TextChunk {

	/** The offset of the first character. */
	private final int startOffset;

	/** The offset after the last character (exclusive). */
	private final int endOffset;

	/** The (1-based) line of the first character. */
	private final int startLine;

	/** The line after the chunk (exclusive). */
	private final int endLine;

	/** The compared content. */
	private final String content;

	/** Constructor. */
	public TextChunk(int startOffset, int endOffset, int startLine, int endLine, String content) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.startLine = startLine;
		this.endLine = endLine;
		this.content = content;
	}

	/** Returns the offset of the first character. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the offset after the last character (exclusive). */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns the (1-based) line of the first character. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the line after the chunk (exclusive). */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the compared content. */
	public String getContent() {
		return content;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof TextChunk chunk && content.equals(chunk.content);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hashCode(content);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return content;
	}
}
