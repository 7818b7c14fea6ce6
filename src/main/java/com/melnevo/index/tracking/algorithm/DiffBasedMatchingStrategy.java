package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.region.FuzzyRegion;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Matching strategy for finding the finding from the old set equal to some finding from the new set. This is done by
 * using {@link Diff} in order to determine how the regions of a finding changed from old to new version of the file.
 */
public class DiffBasedMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Marker for diffs that were not used because they reached the maximal diff size.
	 */
	private static final Pair<String, Diff.Delta<TrackedUnit>> NO_DIFF = new Pair<>(null, null);

	/**
	 * Cache of the new uniform path and diff, keyed by old uniform path and branch index.
	 */
	private final Map<Pair<String, Integer>, Pair<String, Diff.Delta<TrackedUnit>>> diffCache = new ConcurrentHashMap<>();

	private final DeltaCalculator deltaCalculator = new DeltaCalculator();

	private final Map<Pair<String, Integer>, TrackedFindingWithContext> oldFindingByPathAndBranch = Collections.synchronizedMap(new HashMap<>());

	@Override
	public PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext,
			UnmodifiableSet<TrackedFindingWithContext> newFindingsWithContext) {
		// Old findings are grouped by normalized message plus path, so only candidates with that
		// key are compared with a new finding.
		ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindingsByMessagePathKey = fillOldFindingsMap(
				oldFindingContext);

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		for (TrackedFindingWithContext newFinding : newFindingsWithContext) {
			List<Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindings = oldFindingsByMessagePathKey.getCollectionOrElse(
					determineMessageAndPathKey(newFinding, newFinding.getUniformPath()), Collections.emptyList());

			int bestMatchIndex = -1;
			int bestScore = -1;
			for (int i = 0; i < oldFindings.size(); i++) {
				Pair<FuzzyRegion, TrackedFindingWithContext> potentialMatch = oldFindings.get(i);
				FuzzyRegion oldFindingInNewContentRegion = potentialMatch.getFirst();
				if (findingIsInRegion(newFinding, oldFindingInNewContentRegion)) {
					int score = getSimilarityScore(potentialMatch.getSecond().getFinding(), newFinding.getFinding());
					// On a score tie, a candidate from branch index 0 replaces the earlier best.
					// Among several branch-0 ties, the last one wins.
					if (score > bestScore
							|| (score == bestScore && potentialMatch.getSecond().getBranchIndex() == 0)) {
						bestMatchIndex = i;
						bestScore = score;
					}
				}
			}

			if (bestMatchIndex >= 0) {
				TrackedFindingWithContext oldFinding = oldFindings.get(bestMatchIndex).getSecond();
				trackingResult.add(oldFinding, newFinding);

				// Remove the matched old finding and all other entries with the same finding ID.
				oldFindings.remove(bestMatchIndex);
				// One old finding can appear once per branch, so every other entry with the same
				// ID is dropped. This keeps it from matching a second new finding.
				oldFindings.removeIf(finding -> finding.getSecond().getFinding().getId().equals(oldFinding.getFinding().getId()));
			}
		}
		return trackingResult;
	}

	/** Returns 2 for equal messages, 1 for equal normalized messages and 0 otherwise. */
	private static int getSimilarityScore(TrackedFinding finding1, TrackedFinding finding2) {
		if (finding1.getMessage().equals(finding2.getMessage())) {
			return 2;
		}
		if (FindingDeltaUtils.getNormalizedFindingMessage(finding1)
				.equals(FindingDeltaUtils.getNormalizedFindingMessage(finding2))) {
			return 1;
		}
		return 0;
	}

	private ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> fillOldFindingsMap(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext) {
		ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindingsMap = new ListMap<>();
		// Each old finding is registered under its path and branch before its diff is requested,
		// because DeltaCalculator.create reads it from that map.
		for (TrackedFindingWithContext oldFinding : new ArrayList<>(oldFindingContext)) {
			Pair<String, Integer> oldPathAndBranch = new Pair<>(oldFinding.getElement().getUniformPath(),
					oldFinding.getBranchIndex());
			oldFindingByPathAndBranch.put(oldPathAndBranch, oldFinding);
			Pair<String, Diff.Delta<TrackedUnit>> newPathAndDiff = obtainDiff(oldPathAndBranch);
			FuzzyRegion expectedNewRegion = determineNewStartAndEndRegions(oldFinding, newPathAndDiff);
			// Findings whose diff is too large, whose peer is missing, or whose new region is
			// inconsistent are left out, so they can never be matched here.
			if (expectedNewRegion != null) {
				// The key uses the path of the peer element in the new version, so moved files still match.
				String key = determineMessageAndPathKey(oldFinding, newPathAndDiff.getFirst());
				oldFindingsMap.add(key,
						new Pair<>(expectedNewRegion, oldFinding));
			}
		}
		return oldFindingsMap;
	}

	private static boolean findingIsInRegion(TrackedFindingWithContext newFinding, FuzzyRegion region) {
		Region startIndexRegion = region.getStartIndexRegion();
		Region endIndexRegion = region.getEndIndexRegion();

		// The end index is inclusive. For example, start 10 with length 3 gives end 12.
		int newFindingEndIndex = newFinding.getContentStartUnitIndex() + newFinding.getContentLength() - 1;
		return startIndexRegion.containsPosition(newFinding.getContentStartUnitIndex())
				&& endIndexRegion.containsPosition(newFindingEndIndex);
	}

	private static String determineMessageAndPathKey(TrackedFindingWithContext finding, String uniformPath) {
		return finding.getNormalizedMessage() + ":" + uniformPath;
	}

	@Nullable
	private static FuzzyRegion determineNewStartAndEndRegions(TrackedFindingWithContext oldFinding,
			@Nullable Pair<String, Diff.Delta<TrackedUnit>> newPathAndDiff) {
		if (newPathAndDiff == null || NO_DIFF.equals(newPathAndDiff)) {
			return null;
		} else {
			Diff.Delta<TrackedUnit> diff = newPathAndDiff.getSecond();
			int oldStartIndex = oldFinding.getContentStartUnitIndex();
			int oldEndIndex = oldStartIndex + oldFinding.getContentLength() - 1;

			return determineNewStartAndEndRegions(diff, oldStartIndex, oldEndIndex);
		}
	}

	/**
	 * Calculates the diff and returns a {@link Pair} with the new uniform path and the diff, {@link #NO_DIFF} if the
	 * diff reached the maximal diff size, or {@code null} if there is no peer element for the branch.
	 */
	@Nullable
	private Pair<String, Diff.Delta<TrackedUnit>> obtainDiff(Pair<String, Integer> oldPathAndBranch) {
		// Neither null results (no peer element) nor misses are cached, so each such lookup
		// recomputes the diff.
		Pair<String, Diff.Delta<TrackedUnit>> cached = diffCache.get(oldPathAndBranch);
		if (cached != null) {
			return cached;
		}
		Pair<String, Diff.Delta<TrackedUnit>> computed = deltaCalculator.create(oldPathAndBranch);
		if (computed == null) {
			return null;
		}
		// putIfAbsent makes concurrent callers return the same cached instance even if several
		// computed it.
		Pair<String, Diff.Delta<TrackedUnit>> previous = diffCache.putIfAbsent(oldPathAndBranch, computed);
		return Objects.requireNonNullElse(previous, computed);
	}

	/**
	 * Calculates the new start- and end-IndexRegions for a finding, describing the possible positions, where it can be
	 * in the new data.
	 *
	 * @param diff          diff between old and new data.
	 * @param oldStartIndex start index of the old finding.
	 * @param oldEndIndex   end index of the old finding.
	 * @return the new start- and end-IndexRegion or <code>null</code>, if the resulting regions are inconsistent.
	 */
	static FuzzyRegion determineNewStartAndEndRegions(Diff.Delta<?> diff, int oldStartIndex,
													  int oldEndIndex) {
		// Each bound starts at the old index and is shifted by each diff entry. A region widens
		// when an insertion lands at a boundary, because it is then unclear which side the finding
		// moved to.
		int minNewStartIndex = oldStartIndex;
		int maxNewStartIndex = oldStartIndex;
		int minNewEndIndex = oldEndIndex;
		int maxNewEndIndex = oldEndIndex;

		for (int i = 0; i < diff.getSize(); i++) {
			int position = diff.getPosition(i);
			// Negative positions are deletions in old coordinates, encoded as -(index+1). For
			// example, -5 means old index 4 was removed.
			if (position < 0) {
				int correctedPosition = -position - 1;
				// A deletion before the start shifts the whole finding left. A deletion inside it
				// shortens only the end.
				if (correctedPosition < oldStartIndex) {
					minNewStartIndex--;
					maxNewStartIndex--;
					minNewEndIndex--;
					maxNewEndIndex--;
				} else if (correctedPosition <= oldEndIndex) {
					minNewEndIndex--;
					maxNewEndIndex--;
				}
			} else {
				// Positive positions are insertions, encoded as index+1. They are compared against
				// the bounds already moved by earlier entries.
				int correctedPosition = position - 1;

				if (correctedPosition < minNewStartIndex) {
					minNewStartIndex++;
					maxNewStartIndex++;
					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= maxNewStartIndex) {
					maxNewStartIndex++;
					maxNewEndIndex++;
					if (correctedPosition <= minNewEndIndex) {
						minNewEndIndex++;
					}
				} else if (correctedPosition <= minNewEndIndex) {
					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= maxNewEndIndex + 1) {
					maxNewEndIndex++;
				}
			}
		}
		// The bounds are clamped so that the start never exceeds the end. Any remaining inversion
		// is treated as inconsistent and yields null.
		minNewEndIndex = Math.max(minNewEndIndex, minNewStartIndex);
		maxNewStartIndex = Math.min(maxNewStartIndex, maxNewEndIndex);
		if (minNewStartIndex > maxNewEndIndex || minNewEndIndex > maxNewEndIndex
				|| minNewStartIndex > maxNewStartIndex) {
			return null;
		}
		return new FuzzyRegion(
				minNewStartIndex,
				maxNewStartIndex,
				minNewEndIndex,
				maxNewEndIndex);
	}

	private final class DeltaCalculator {

		/**
		 * Initial maximum size for diffs.
		 * <p>
		 * If large diffs occur too often, we lower the diff size by {@link #MAX_DIFF_REDUCTION_FACTOR}. If this doesn't
		 * help, we lower the diff size even more, until the {@link #LOWEST_MAX_DIFF_SIZE} is reached.
		 */
		private static final int INITIAL_MAX_DIFF_SIZE = 10000;

		/**
		 * The factor by which the maximal diff size is reduced every time it proves too big.
		 */
		private static final int MAX_DIFF_REDUCTION_FACTOR = 10;

		/**
		 * Once the maximal diff size is at or below this value, it is no longer reduced.
		 */
		private static final int LOWEST_MAX_DIFF_SIZE = 100;

		/**
		 * If the max diff was hit for at least this number of separate paths, we assume the max diff is too big, and
		 * reduce it as described in {@link #INITIAL_MAX_DIFF_SIZE}.
		 */
		private static final int MAX_DIFF_SIZE_HIT_LIMIT = 20;

		/**
		 * The current maximum diff size. See {@link #INITIAL_MAX_DIFF_SIZE}.
		 */
		private volatile int maxDiffSize = INITIAL_MAX_DIFF_SIZE;

		/**
		 * The paths where the max diff size was hit. If this becomes too big, we reduce the diff as described in
		 * {@link #INITIAL_MAX_DIFF_SIZE}. We split this per path such that individual paths do not dominate the max
		 * diff sizes.
		 */
		private final Set<String> maxDiffHitPaths = new HashSet<>();

		public @Nullable Pair<String, Diff.Delta<TrackedUnit>> create(Pair<String, Integer> oldPathAndBranch) {
			TrackedFindingWithContext oldFinding = oldFindingByPathAndBranch.get(oldPathAndBranch);
			Integer parentBranchIndex = oldPathAndBranch.getSecond();
			// The branch index selects the new peer element to diff against. With no peer there is
			// nothing to track through.
			TrackedElement newElement = oldFinding.getPeerElementForBranch(parentBranchIndex);
			if (newElement == null) {
				return null;
			}
			TrackedElement oldElement = oldFinding.getElement();
			// The size is read once so the comparison uses the same limit the diff was computed
			// with, even if another thread lowers it meanwhile.
			int currentMaxDiffSize = this.maxDiffSize;
			Diff.Delta<TrackedUnit> delta = Diff.computeDelta(oldElement.getUnits(), newElement.getUnits(),
					currentMaxDiffSize);
			// A delta that reaches the limit is treated as truncated and is replaced by NO_DIFF.
			if (delta.getSize() >= currentMaxDiffSize) {
				handleMaxDiffSizeHit(newElement);
				return NO_DIFF;
			} else {
				return new Pair<>(newElement.getUniformPath(), delta);
			}
		}

		/**
		 * Synchronized because the HashSet and the shrinking of maxDiffSize are shared across
		 * threads.
		 */
		private synchronized void handleMaxDiffSizeHit(TrackedElement element) {
			// Once the size is at or below 100, hits are no longer collected. Starting at 10000
			// with factor 10, the limit falls 10000 -> 1000 -> 100 and stops.
			if (this.maxDiffSize <= LOWEST_MAX_DIFF_SIZE) {
				return;
			}

			maxDiffHitPaths.add(element.getUniformPath());
			if (maxDiffHitPaths.size() >= MAX_DIFF_SIZE_HIT_LIMIT) {
				LOGGER.error("Maximal diff size of " + this.maxDiffSize
						+ " hit too often during tracking. Reducing maximal diff size. Culprits (which might include"
						+ " generated code) are: " + StringUtils.concat(
						maxDiffHitPaths, ", "));

				this.maxDiffSize /= MAX_DIFF_REDUCTION_FACTOR;
				// Hit paths are cleared so each reduction needs 20 new distinct paths.
				maxDiffHitPaths.clear();
			}
		}
	}
}
