package eu.galriro.check.framework.util.tokens;

import java.util.List;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Base class of token patterns: something that matches a sequence of tokens at a position.
 */
public abstract class TokenPatternBase {

	/** The continuation of a match: matches the rest of a pattern and returns its end, or -1. */
	@FunctionalInterface
	protected interface IContinuation {

		/** Matches the rest at the position. */
		int apply(int position);
	}

	/**
	 * Matches this pattern at the position and then the continuation; returns the end of the whole match or -1.
	 * Groups are recorded in the match state and removed again if the continuation fails.
	 */
	protected abstract int match(List<IToken> tokens, int position, MatchState state, IContinuation continuation);

	/** The groups recorded during matching. */
	protected static final class MatchState {

		/** Per recorded group: its index, start and (exclusive) end. */
		private final List<int[]> groups = new java.util.ArrayList<>();

		/** Records a group and returns a mark to undo it. */
		int record(int group, int start, int end) {
			groups.add(new int[] { group, start, end });
			return groups.size() - 1;
		}

		/** Removes the groups recorded since the mark. */
		void undo(int mark) {
			while (groups.size() > mark) {
				groups.removeLast();
			}
		}

		/** Returns the recorded groups. */
		List<int[]> getGroups() {
			return groups;
		}
	}
}
