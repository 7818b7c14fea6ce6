/*
 * Compares the test gap trends of a local and a remote instance and reports the moment at which
 * their per-state counts differ most. computeDifference orients both trends so the local one comes
 * first. computeMaximumDeviation then pairs, for each element's timestamp plus a window of 500,
 * the latest element of each trend, and TgaDifference holds the per-state counts of one such pair.
 * The most deviating nonzero pair becomes a diff entry with text for both directions and a flag
 * for whether every state stays within the accepted deviation.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.testgap.ETestGapState;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

final class TgaTrendInstanceComparisonValue implements IInstanceComparisonValue {

	private static final Logger LOGGER = LogManager.getLogger();

	private final String key;
	private final TgaTrend testGapTrend;

	TgaTrendInstanceComparisonValue(String key, TgaTrend testGapTrend) {
		this.key = key;
		this.testGapTrend = testGapTrend;
	}

	@Override
	public Optional<PredefinedImprovedInstanceComparisonDiffEntry> computeDifference(
			@Nullable IInstanceComparisonValue other,
			boolean selfIsLocal,
			InstanceComparisonContributionBase.ComparisonContext context) {

		if (other == null) {
			return Optional.empty();
		}

		if (other instanceof TgaTrendInstanceComparisonValue otherTgaTrend) {
			List<TgaTrend.TgaTrendElement> localTrend = this.testGapTrend.getTrendElements();
			List<TgaTrend.TgaTrendElement> remoteTrend = otherTgaTrend.testGapTrend.getTrendElements();

			// Swapping keeps localTrend on the local instance's trend whichever side this is
			// called on, so the first text below always reads local against remote.
			if (!selfIsLocal) {
				List<TgaTrend.TgaTrendElement> tmp = localTrend;
				localTrend = remoteTrend;
				remoteTrend = tmp;
			}

			TgaDifference tgaDifference = computeMaximumDeviation(localTrend, remoteTrend);
			// Null when no probe finds an element from both trends, for example when either trend
			// is empty; zero when counts match at every compared point.
			if (tgaDifference == null || tgaDifference.getAbsoluteDeviation() == 0) {
				return Optional.empty();
			}

			// Only consider the deviation within the accepted deviation if every key value is within the accepted deviation.
			double acceptedDeviation = context.getAcceptedComparisonDeviation(key);
			boolean withinAcceptedDeviation = true;
			for (TgaDifference.Deviation deviation : tgaDifference.deviation.values()) {
				int local = deviation.local;
				int remote = deviation.remote;
				withinAcceptedDeviation &= IInstanceComparisonValue.isWithinAcceptedDeviation(local, remote, acceptedDeviation);
			}

			// Both texts come from the same pair and timestamp, the second with local and remote
			// swapped.
			return Optional.of(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(key,
					toHumanReadable(tgaDifference),
					toHumanReadable(tgaDifference.inverse()),
					InstanceComparisonDiffEntryExamples.EMPTY,
					false,
					withinAcceptedDeviation));

		}

		// Any other kind of value cannot be compared and yields no entry, only a warning.
		LOGGER.warn("Received unsupported other instance ({}: {}) for test gap trend, " +
				"that cannot be compared with this instance.", other.getClass(), other);
		return Optional.empty();
	}

	@Override
	public @Nullable IDetailedInstanceComparisonContribution getDetails() {
		return null;
	}

	@Override
	public String getValueHumanReadable() {
		// Sums the counts of every element per state, building a fresh CounterSet at each step so
		// no element's counts are changed, and prints the total.
		return this.testGapTrend.getTrendElements().stream()
				.map(TgaTrend.TgaTrendElement::getCounts)
				.reduce(new CounterSet(), (a, b) -> {
					CounterSet<ETestGapState> counterSet = new CounterSet();
					counterSet.add(a);
					counterSet.add(b);
					return counterSet;
				}).toString();
	}

	private static String toHumanReadable(TgaDifference tgaDifference) {
		StringJoiner changePerState = new StringJoiner(", ");
		// Prints the expected states in their set's order; a state absent from the difference
		// prints as zero. For example, local 12 against remote 10 prints "20% (2)" and the state
		// description.
		for (ETestGapState state : TestGapAnalysisComparisonContribution.EXPECTED_TEST_GAP_COUNT_STATES) {
			TgaDifference.Deviation deviation = tgaDifference.deviation().getOrDefault(state, TgaDifference.Deviation.ZERO);
			changePerState.add(String.format("%.0f%% (%d) %s",
					deviation.relative(),
					deviation.absolute(),
					TestGapAnalysisComparisonContribution.getTestGapStateDescription(state)));
		}
		return changePerState + " (at " + DateTimeUtils.getUiFormattedDateString(tgaDifference.timestamp()) + ")";
	}

	private static TgaDifference computeMaximumDeviation(List<TgaTrend.TgaTrendElement> localTrend, List<TgaTrend.TgaTrendElement> remoteTrend) {
		// Ordering by timestamp alone means addAll drops any element whose timestamp repeats one
		// already in the same trend.
		Comparator<TgaTrend.TgaTrendElement> byTimestamp = Comparator.comparingLong(TgaTrend.TgaTrendElement::getTimestamp);

		NavigableSet<TgaTrend.TgaTrendElement> local = new TreeSet<>(byTimestamp);
		local.addAll(localTrend);
		NavigableSet<TgaTrend.TgaTrendElement> remote = new TreeSet<>(byTimestamp);
		remote.addAll(remoteTrend);

		TgaDifference result = null;

		Iterator<TgaTrend.TgaTrendElement> union = CollectionUtils.sortedIterator(local, remote);

		// Each timestamp from either trend is probed 500 later and floor takes each trend's latest
		// element up to the probe. For example, with local at 1000 and 2000 and remote at 1300,
		// probe 1500 pairs local 1000 with remote 1300, and probe 2500 pairs local 2000 with
		// remote 1300.
		for (TgaTrend.TgaTrendElement element : CollectionUtils.asIterable(union)) {
			TgaTrend.TgaTrendElement endOfUploadWindow = endOfUploadWindow(element);
			TgaTrend.TgaTrendElement localElement = local.floor(endOfUploadWindow);
			TgaTrend.TgaTrendElement remoteElement = remote.floor(endOfUploadWindow);

			if (localElement == null || remoteElement == null) {
				continue;
			}

			TgaDifference difference = TgaDifference.between(localElement, remoteElement);
			if (result == null) {
				result = difference;
			} else {
				// The strict comparison keeps the first pair found among pairs of equal deviation.
				if (TgaDifference.MORE_DEVIATION.compare(result, difference) < 0) {
					result = difference;
				}
			}
		}

		return result;
	}

	private static TgaTrend.TgaTrendElement endOfUploadWindow(TgaTrend.TgaTrendElement element) {
		// Probe element at the end of the upload window that follows the element's timestamp
		return new TgaTrend.TgaTrendElement(element.getTimestamp() + 500, CounterSet.forEnum(ETestGapState.class));
	}

	/**
	 * The difference between two {@link TgaTrend.TgaTrendElement}s.
	 */
	private record TgaDifference(long timestamp, Map<ETestGapState, TgaDifference.Deviation> deviation) {

		/**
		 * Ranks by total absolute deviation: A at 5 against 3 and B at 1 against 4 give 2 + 3 = 5.
		 */
		private static final Comparator<TgaDifference> MORE_DEVIATION = Comparator.comparingInt(TgaDifference::getAbsoluteDeviation);

		private record Deviation(int local, int remote) {
			private static final Deviation ZERO = new Deviation(0, 0);

			private static Deviation between(int local, int remote) {
				return new Deviation(local, remote);
			}

			private int absolute() {
				return local - remote;
			}

			private double relative() {
				// Two zero counts report 0%.
				if (local == 0 && remote == 0) {
					return 0.0;
				}
				if (remote == 0) {
					return Double.NaN;
				}
				// Percentage of local over remote, e.g. 15 against 20 gives -25; a zero remote
				// with nonzero local yields NaN.
				return ((double) local / remote - 1) * 100;
			}

			private Deviation inverse() {
				return new Deviation(remote, local);
			}
		}


		private int getAbsoluteDeviation() {
			return deviation.values().stream()
					.mapToInt(Deviation::absolute)
					.map(Math::abs)
					.sum();
		}

		/**
		 * Swaps local and remote for each state and keeps the timestamp, giving the remote side's
		 * view.
		 */
		private TgaDifference inverse() {
			return new TgaDifference(this.timestamp,
									deviation.entrySet().stream()
											.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().inverse())));
		}

		private static TgaDifference between(TgaTrend.TgaTrendElement local, TgaTrend.TgaTrendElement remote) {
			// States counted on only one side still get a deviation entry.
			EnumSet<ETestGapState> allStates = EnumSet.noneOf(ETestGapState.class);
			allStates.addAll(local.getCounts().getKeys());
			allStates.addAll(remote.getCounts().getKeys());

			Map<ETestGapState, Deviation> deviations = new EnumMap<>(ETestGapState.class);
			for (ETestGapState state : allStates) {
				Deviation deviation = Deviation.between(local.getCounts().getValue(state), remote.getCounts().getValue(state));
				deviations.put(state, deviation);
			}
			// The later timestamp of the pair, e.g. 1300 for 1000 and 1300, becomes the date shown
			// in the text.
			return new TgaDifference(Math.max(local.getTimestamp(), remote.getTimestamp()), deviations);
		}
	}
}
