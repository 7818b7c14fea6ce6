package org.solmerio.engine.resource.text.filter.util;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Converts between offsets in a text and in its filtered version, i.e. the text with the given deletions removed.
 */
public class StringOffsetTransformer {

	/** The deletions, sorted, merged and non-overlapping. */
	private final List<Deletion> deletions;

	/** Constructor. */
	public StringOffsetTransformer(Collection<Deletion> deletions) {
		this.deletions = Deletion.compactDeletions(List.copyOf(deletions));
	}

	/** Returns the text with the deletions removed; deletions beyond its end are ignored. */
	public String filterString(String text) {
		StringBuilder result = new StringBuilder(text.length());
		int position = 0;
		for (Deletion deletion : deletions) {
			int start = Math.min(deletion.getStartOffset(), text.length());
			if (start > position) {
				result.append(text, position, start);
			}
			position = Math.max(position, Math.min(deletion.getEndOffset(), text.length()));
		}
		if (position < text.length()) {
			result.append(text, position, text.length());
		}
		return result.toString();
	}

	/** Returns the offset in the unfiltered text of the offset in the filtered text. */
	public int getUnfilteredOffset(int filteredOffset) {
		int offset = filteredOffset;
		for (Deletion deletion : deletions) {
			if (deletion.getStartOffset() > offset) {
				break;
			}
			offset += deletion.getLength();
		}
		return offset;
	}

	/**
	 * Returns the offset in the filtered text of the offset in the unfiltered text; a removed offset maps to the
	 * position where its deletion was.
	 */
	public int getFilteredOffset(int unfilteredOffset) {
		int offset = unfilteredOffset;
		for (Deletion deletion : deletions) {
			if (deletion.getStartOffset() >= unfilteredOffset) {
				break;
			}
			offset -= Math.min(deletion.getEndOffset(), unfilteredOffset) - deletion.getStartOffset();
		}
		return offset;
	}

	/** Whether the offset of the unfiltered text is removed. */
	public boolean isFilteredOffset(int unfilteredOffset) {
		return Deletion.isFilteredOffset(unfilteredOffset, deletions);
	}
}
