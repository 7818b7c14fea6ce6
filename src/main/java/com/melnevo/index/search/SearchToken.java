package com.melnevo.index.search;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A word of a searchable element: its text, its source, its offset in the source's text and its significance (higher
 * for more meaningful places, e.g. a subject rather than a description).
 */
public class SearchToken {

	/** Significance of words in titles, subjects, paths and method names. */
	public static final int HIGH_SIGNIFICANCE = 3;

	/** Significance of other identifiers. */
	public static final int MEDIUM_SIGNIFICANCE = 2;

	/** Significance of words in comments, literals, descriptions and messages. */
	public static final int LOW_SIGNIFICANCE = 1;

	private final String text;

	private final ESearchTokenSourceType sourceType;

	private final String sourceName;

	private final int offset;

	private final int significance;

	/** Constructor. */
	public SearchToken(String text, ESearchTokenSourceType sourceType, String sourceName, int offset,
			int significance) {
		this.text = text;
		this.sourceType = sourceType;
		this.sourceName = sourceName;
		this.offset = offset;
		this.significance = significance;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the type of the source. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/** Returns the name of the source. */
	public String getSourceName() {
		return sourceName;
	}

	/** Returns the source. */
	public SearchSource getSearchSource() {
		return new SearchSource(sourceType, sourceName);
	}

	/** Returns the offset in the text of the source. */
	public int getOffset() {
		return offset;
	}

	/** Returns the significance (see the constants). */
	public int getSignificance() {
		return significance;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof SearchToken that && offset == that.offset && significance == that.significance
				&& text.equals(that.text) && sourceType == that.sourceType && sourceName.equals(that.sourceName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, sourceType, sourceName, offset, significance);
	}

	@Override
	public String toString() {
		return text + "@" + sourceType + ":" + sourceName + ":" + offset;
	}
}
