package org.solmerio.engine.resource.text.filter.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A region of a text that a text filter removes, from the start offset (inclusive) to the end offset (exclusive).
 * A gap deletion marks content that is excluded (and shown as a gap); other deletions only remove irrelevant text.
 */
public class Deletion implements Serializable, Comparable<Deletion> {

	private static final long serialVersionUID = 1L;

	/** The first removed offset. */
	@JsonProperty("startOffset")
	private final int startOffset;

	/** The offset after the last removed one. */
	@JsonProperty("endOffset")
	private final int endOffset;

	/** Whether the deletion marks excluded content. */
	@JsonProperty("gap")
	private final boolean gap;

	/** Constructor. */
	@JsonCreator
	public Deletion(@JsonProperty("startOffset") int startOffset, @JsonProperty("endOffset") int endOffset,
			@JsonProperty("gap") boolean gap) {
		if (endOffset < startOffset) {
			throw new IllegalArgumentException("Deletion ends (" + endOffset + ") before it starts (" + startOffset + ")");
		}
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.gap = gap;
	}

	/** Returns the first removed offset. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the offset after the last removed one. */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns the number of removed characters. */
	public int getLength() {
		return endOffset - startOffset;
	}

	/** Whether the deletion marks excluded content. */
	public boolean isGap() {
		return gap;
	}

	/** Whether the deletion removes the offset. */
	public boolean contains(int offset) {
		return startOffset <= offset && offset < endOffset;
	}

	/** Whether one of the deletions removes the offset. */
	public static boolean isFilteredOffset(int offset, Collection<Deletion> deletions) {
		for (Deletion deletion : deletions) {
			if (deletion.contains(offset)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the deletions sorted, with overlapping or touching deletions merged and empty ones dropped. A merged
	 * deletion is a gap if one of its parts is.
	 */
	public static List<Deletion> compactDeletions(List<Deletion> deletions) {
		List<Deletion> sorted = new ArrayList<>(deletions);
		sorted.removeIf(deletion -> deletion.getLength() == 0);
		sorted.sort(Comparator.naturalOrder());
		List<Deletion> result = new ArrayList<>();
		for (Deletion deletion : sorted) {
			int lastIndex = result.size() - 1;
			if (lastIndex >= 0 && deletion.startOffset <= result.get(lastIndex).endOffset) {
				Deletion last = result.get(lastIndex);
				result.set(lastIndex, new Deletion(last.startOffset, Math.max(last.endOffset, deletion.endOffset),
						last.gap || deletion.gap));
			} else {
				result.add(deletion);
			}
		}
		return result;
	}

	@Override
	public int compareTo(Deletion other) {
		int result = Integer.compare(startOffset, other.startOffset);
		if (result == 0) {
			result = Integer.compare(endOffset, other.endOffset);
		}
		return result;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof Deletion deletion && deletion.startOffset == startOffset
				&& deletion.endOffset == endOffset && deletion.gap == gap;
	}

	@Override
	public int hashCode() {
		return (31 * startOffset + endOffset) * 2 + (gap ? 1 : 0);
	}

	@Override
	public String toString() {
		return (gap ? "gap " : "deletion ") + "[" + startOffset + ", " + endOffset + ")";
	}
}
