package org.solmerio.lib.commons.diff;

import java.util.List;

import org.solmerio.lib.commons.algo.Diff;

/**
 * Base class of differs that split both elements into {@link TextChunk}s, compute a minimal difference of
 * the chunk sequences and describe each run of changed chunks as changed lines and character regions.
 *
 * @param <E>
 *            type of the compared elements
 */
public abstract class DifferBase<E> {

	/** Returns the difference between the elements. */
	public DiffDescription performDiff(E left, E right) {
		List<TextChunk> leftChunks = getChunks(left, true);
		List<TextChunk> rightChunks = getChunks(right, false);
		boolean[] leftMatched = new boolean[leftChunks.size()];
		boolean[] rightMatched = new boolean[rightChunks.size()];
		Diff.match(leftChunks, rightChunks, leftMatched, rightMatched);

		DiffDescription diff = new DiffDescription(getDiffName());
		int i = 0;
		int j = 0;
		while (i < leftChunks.size() || j < rightChunks.size()) {
			if (i < leftChunks.size() && j < rightChunks.size() && leftMatched[i] && rightMatched[j]) {
				i++;
				j++;
				continue;
			}
			int leftStart = i;
			int rightStart = j;
			while (i < leftChunks.size() && !leftMatched[i]) {
				i++;
			}
			while (j < rightChunks.size() && !rightMatched[j]) {
				j++;
			}
			addChange(diff, left, leftChunks, leftStart, i, right, rightChunks, rightStart, j);
		}
		return postProcessDiffDescription(diff);
	}

	/** Adds the change of the chunks [leftStart, leftEnd) on the left and [rightStart, rightEnd) on the right. */
	private void addChange(DiffDescription diff, E left, List<TextChunk> leftChunks, int leftStart, int leftEnd,
			E right, List<TextChunk> rightChunks, int rightStart, int rightEnd) {
		int[] leftRegion = getRegion(left, leftChunks, leftStart, leftEnd);
		int[] rightRegion = getRegion(right, rightChunks, rightStart, rightEnd);
		diff.addLineRegion(leftRegion[2], leftRegion[3], rightRegion[2], rightRegion[3]);
		diff.addLeftChange(leftRegion[0], leftRegion[1]);
		diff.addRightChange(rightRegion[0], rightRegion[1]);
	}

	/**
	 * Returns start and end offset and start and end line of the chunks [start, end). An empty run is
	 * located before the chunk at its start, or at the end of the element.
	 */
	private int[] getRegion(E element, List<TextChunk> chunks, int start, int end) {
		if (start < end) {
			TextChunk first = chunks.get(start);
			TextChunk last = chunks.get(end - 1);
			return new int[] { first.getStartOffset(), last.getEndOffset(), first.getStartLine(), last.getEndLine() };
		}
		if (start < chunks.size()) {
			TextChunk next = chunks.get(start);
			return new int[] { next.getStartOffset(), next.getStartOffset(), next.getStartLine(),
					next.getStartLine() };
		}
		if (chunks.isEmpty()) {
			int length = getElementText(element).length();
			return new int[] { length, length, 1, 1 };
		}
		TextChunk last = chunks.getLast();
		return new int[] { last.getEndOffset(), last.getEndOffset(), last.getEndLine(), last.getEndLine() };
	}

	/** Returns the chunks of the element, in order. */
	protected abstract List<TextChunk> getChunks(E element, boolean isLeft);

	/** Returns the text of the element. */
	protected abstract String getElementText(E element);

	/** Returns the name of the differ, which names the resulting {@link DiffDescription}. */
	protected abstract String getDiffName();

	/** Hook to change the computed difference before it is returned; returns it unchanged by default. */
	protected DiffDescription postProcessDiffDescription(DiffDescription diff) {
		return diff;
	}
}
