package com.melnevo.index.tracking.algorithm;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Base class of strategies that match findings of the old version(s) to findings of the new version, using the
 * context ({@link TrackedElement}s) of the findings.
 */
public abstract class TrackedFindingContextMatchingStrategyBase {

	/**
	 * Matches old findings to new findings. Returns pairs of (old finding, new finding); each new finding occurs at
	 * most once.
	 */
	public abstract PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingsWithContext,
			UnmodifiableSet<TrackedFindingWithContext> newFindingsWithContext);
}
