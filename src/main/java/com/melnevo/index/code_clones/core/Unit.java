package com.melnevo.index.code_clones.core;

/**
 * The unit of clone detection: a normalized piece of an element (e.g. a statement of code or a word of natural
 * language text). Two units are equal for clone detection if their normalized contents are equal. Offsets refer to
 * the filtered text of the element (the text with filter deletions removed).
 */
public class Unit {

	/** Offset of the first character (in the filtered text). */
	private final int filteredStartOffset;

	/** Offset of the last character, inclusive (in the filtered text). */
	private final int filteredEndOffset;

	/** The normalized content. */
	private final String content;

	/** The content as it is in the element. */
	private final String unnormalizedContent;

	/** The index of this unit in the list of units of its element. */
	private final int indexInElement;

	/** Whether this unit is synthetic, see {@link #isSynthetic()}. */
	private final boolean synthetic;

	public Unit(int filteredStartOffset, int filteredEndOffset, String content, String unnormalizedContent,
			int indexInElement) {
		this(filteredStartOffset, filteredEndOffset, content, unnormalizedContent, indexInElement, false);
	}

	private Unit(int filteredStartOffset, int filteredEndOffset, String content, String unnormalizedContent,
			int indexInElement, boolean synthetic) {
		this.filteredStartOffset = filteredStartOffset;
		this.filteredEndOffset = filteredEndOffset;
		this.content = content;
		this.unnormalizedContent = unnormalizedContent;
		this.indexInElement = indexInElement;
		this.synthetic = synthetic;
	}

	/** Creates a synthetic unit (see {@link #isSynthetic()}) at the offset. */
	public static Unit createSynthetic(int filteredOffset, int indexInElement) {
		return new Unit(filteredOffset, filteredOffset, "\u0000synthetic\u0000" + indexInElement, "", indexInElement,
				true);
	}

	public int getFilteredStartOffset() {
		return filteredStartOffset;
	}

	/** Returns the offset of the last character (inclusive). */
	public int getFilteredEndOffset() {
		return filteredEndOffset;
	}

	/** Returns the normalized content, which clone detection compares. */
	public String getContent() {
		return content;
	}

	public String getUnnormalizedContent() {
		return unnormalizedContent;
	}

	public int getIndexInElement() {
		return indexInElement;
	}

	/**
	 * Returns whether this unit stands in no text of the element but marks a boundary clones must not cross. Chunks
	 * (and thus clones) never contain synthetic units.
	 */
	public boolean isSynthetic() {
		return synthetic;
	}

	@Override
	public String toString() {
		return indexInElement + ": " + content;
	}
}
