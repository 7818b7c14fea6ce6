package com.melnevo.index.tracking.algorithm;

import java.util.Objects;

/**
 * One unit (a line with normalized whitespace) of a {@link TrackedElement}. Units are compared by their normalized
 * content only, so the diff between two versions of an element ignores indentation and moved offsets.
 */
public final class TrackedUnit {

	/** The content of the line without any whitespace. */
	private final String normalizedContent;

	/** The raw offset of the first character of the line. */
	private final int startOffset;

	/** The raw offset after the last character of the line (excluding the line break). */
	private final int endOffset;

	/** Constructor. */
	public TrackedUnit(String normalizedContent, int startOffset, int endOffset) {
		this.normalizedContent = normalizedContent;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/** Returns the content of the line without whitespace. */
	public String getNormalizedContent() {
		return normalizedContent;
	}

	/** Returns the raw offset of the first character of the line. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the raw offset after the last character of the line. */
	public int getEndOffset() {
		return endOffset;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TrackedUnit unit && normalizedContent.equals(unit.normalizedContent);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(normalizedContent);
	}

	@Override
	public String toString() {
		return normalizedContent;
	}
}
