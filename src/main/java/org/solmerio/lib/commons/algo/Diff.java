package org.solmerio.lib.commons.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Computes a minimal difference (shortest edit script) between two sequences with the linear-space
 * variant of Myers' O(ND) algorithm. Elements are compared with {@code equals}.
 */
public final class Diff {

	private Diff() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * The difference between two sequences A and B: first the deletions from A (ascending), then the
	 * insertions into B (ascending). Applying the deletions to A and then the insertions yields B.
	 *
	 * @param <T>
	 *            type of the elements
	 */
	public static final class Delta<T> {

		/** The positions: -(index+1) for a deletion of A's element, index+1 for an insertion of B's element. */
		private final int[] positions;

		/** The deleted or inserted elements, parallel to the positions. */
		private final List<T> elements;

		private Delta(int[] positions, List<T> elements) {
			this.positions = positions;
			this.elements = elements;
		}

		/** Returns the number of deletions and insertions. */
		public int getSize() {
			return positions.length;
		}

		/**
		 * Returns the position of the i-th change: -(index+1) for a deletion of the element at index of the
		 * first sequence, index+1 for an insertion of the element at index of the second sequence.
		 */
		public int getPosition(int i) {
			return positions[i];
		}

		/** Returns one line per change, "- element" for deletions and "+ element" for insertions. */
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < positions.length; i++) {
				result.append(positions[i] < 0 ? "- " : "+ ").append(elements.get(i)).append('\n');
			}
			return result.toString();
		}
	}

	/** Returns the difference between the sequences. */
	public static <T> Delta<T> computeDelta(List<? extends T> a, List<? extends T> b) {
		return computeDelta(a, b, Integer.MAX_VALUE);
	}

	/** Returns the difference between the sequences. */
	public static <T> Delta<T> computeDelta(T[] a, T[] b) {
		return computeDelta(Arrays.asList(a), Arrays.asList(b));
	}

	/**
	 * Returns the difference between the sequences. If it has at least the given number of changes, the
	 * (cheaper) trivial difference that deletes all of A and inserts all of B may be returned instead, which
	 * has at least that many changes as well.
	 */
	public static <T> Delta<T> computeDelta(List<? extends T> a, List<? extends T> b, int maxSize) {
		boolean[] matchedA = new boolean[a.size()];
		boolean[] matchedB = new boolean[b.size()];
		if (Math.abs(a.size() - b.size()) < maxSize) {
			match(a, b, matchedA, matchedB);
		}
		List<Integer> positions = new ArrayList<>();
		List<T> elements = new ArrayList<>();
		for (int i = 0; i < a.size(); i++) {
			if (!matchedA[i]) {
				positions.add(-(i + 1));
				elements.add(a.get(i));
			}
		}
		for (int j = 0; j < b.size(); j++) {
			if (!matchedB[j]) {
				positions.add(j + 1);
				elements.add(b.get(j));
			}
		}
		return new Delta<>(positions.stream().mapToInt(Integer::intValue).toArray(), elements);
	}

	/**
	 * Marks the elements of a longest common subsequence of both sequences: {@code matchedA[i]} and
	 * {@code matchedB[j]} are set for the elements that stay. The n-th marked element of A is matched with
	 * the n-th marked element of B.
	 */
	public static void match(List<?> a, List<?> b, boolean[] matchedA, boolean[] matchedB) {
		new Matcher(a, b, matchedA, matchedB).match(0, a.size(), 0, b.size());
	}

	/** The divide-and-conquer matching of two sequences. */
	private static final class Matcher {

		private final List<?> a;
		private final List<?> b;
		private final boolean[] matchedA;
		private final boolean[] matchedB;

		private Matcher(List<?> a, List<?> b, boolean[] matchedA, boolean[] matchedB) {
			this.a = a;
			this.b = b;
			this.matchedA = matchedA;
			this.matchedB = matchedB;
		}

		/** Matches A[aStart, aEnd) with B[bStart, bEnd). */
		private void match(int aStart, int aEnd, int bStart, int bEnd) {
			while (aStart < aEnd && bStart < bEnd && Objects.equals(a.get(aStart), b.get(bStart))) {
				matchedA[aStart++] = true;
				matchedB[bStart++] = true;
			}
			while (aStart < aEnd && bStart < bEnd && Objects.equals(a.get(aEnd - 1), b.get(bEnd - 1))) {
				matchedA[--aEnd] = true;
				matchedB[--bEnd] = true;
			}
			if (aStart == aEnd || bStart == bEnd) {
				return;
			}
			int[] split = findSplit(aStart, aEnd, bStart, bEnd);
			if (split == null || split[0] == aStart && split[1] == bStart || split[0] == aEnd && split[1] == bEnd) {
				return;
			}
			match(aStart, split[0], bStart, split[1]);
			match(split[0], aEnd, split[1], bEnd);
		}

		/**
		 * Returns a point (x, y) on a shortest edit path, found where the paths searched from the start and
		 * from the end meet; {@code null} if the sequences have nothing in common.
		 */
		private int[] findSplit(int aStart, int aEnd, int bStart, int bEnd) {
			int n = aEnd - aStart;
			int m = bEnd - bStart;
			int maxD = (n + m + 1) / 2;
			int offset = maxD;
			int length = 2 * maxD + 2;
			int[] forward = new int[length];
			int[] backward = new int[length];
			Arrays.fill(forward, -1);
			Arrays.fill(backward, -1);
			forward[offset + 1] = 0;
			backward[offset + 1] = 0;
			int delta = n - m;
			boolean checkInForward = delta % 2 != 0;
			int forwardStart = 0;
			int forwardEnd = 0;
			int backwardStart = 0;
			int backwardEnd = 0;
			for (int d = 0; d < maxD; d++) {
				for (int k = -d + forwardStart; k <= d - forwardEnd; k += 2) {
					int index = offset + k;
					int x;
					if (k == -d || k != d && forward[index - 1] < forward[index + 1]) {
						x = forward[index + 1];
					} else {
						x = forward[index - 1] + 1;
					}
					int y = x - k;
					while (x < n && y < m && Objects.equals(a.get(aStart + x), b.get(bStart + y))) {
						x++;
						y++;
					}
					forward[index] = x;
					if (x > n) {
						forwardEnd += 2;
					} else if (y > m) {
						forwardStart += 2;
					} else if (checkInForward) {
						int backwardIndex = offset + delta - k;
						if (backwardIndex >= 0 && backwardIndex < length && backward[backwardIndex] != -1
								&& x >= n - backward[backwardIndex]) {
							return new int[] { aStart + x, bStart + y };
						}
					}
				}
				for (int k = -d + backwardStart; k <= d - backwardEnd; k += 2) {
					int index = offset + k;
					int x;
					if (k == -d || k != d && backward[index - 1] < backward[index + 1]) {
						x = backward[index + 1];
					} else {
						x = backward[index - 1] + 1;
					}
					int y = x - k;
					while (x < n && y < m
							&& Objects.equals(a.get(aEnd - x - 1), b.get(bEnd - y - 1))) {
						x++;
						y++;
					}
					backward[index] = x;
					if (x > n) {
						backwardEnd += 2;
					} else if (y > m) {
						backwardStart += 2;
					} else if (!checkInForward) {
						int forwardIndex = offset + delta - k;
						if (forwardIndex >= 0 && forwardIndex < length && forward[forwardIndex] != -1) {
							int forwardX = forward[forwardIndex];
							int forwardY = offset + forwardX - forwardIndex;
							if (forwardX >= n - x) {
								return new int[] { aStart + forwardX, bStart + forwardY };
							}
						}
					}
				}
			}
			return null;
		}
	}
}
