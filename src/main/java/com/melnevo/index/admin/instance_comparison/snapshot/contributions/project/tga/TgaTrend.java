/*
 * Holds a test gap count trend for comparing instances: a baseline, the commit the trend ends at,
 * and a list of timestamped per-state counts. Jackson reads and writes all three, with the element
 * list under "elements" and each element's timestamp under "time". TgaTrendElement.of builds an
 * element from an entry computed by TgaTrendComputer after checking its states against the
 * expected ones. The package-private constructors are the Jackson entry points and reject a
 * missing end commit, element list or counter set.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.trend.TgaTrendComputer;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Contains the counts of test gaps per state over time.
 */
@IndexValueClass
public class TgaTrend implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * TREND_ELEMENTS_PROPERTY is both the JSON name of the element list and the name in its
	 * null-check message; END_COMMIT_PROPERTY appears only in the message, since the end commit's
	 * JSON name comes from its field.
	 */
	private static final String TREND_ELEMENTS_PROPERTY = "elements";
	private static final String END_COMMIT_PROPERTY = "endCommit";

	@JsonProperty
	private final long baseline;

	@JsonProperty
	private final @NonNull CommitDescriptor endCommit;

	/**
	 * The JSON name "elements" differs from the field name; the constructor parameter uses the
	 * same constant so reading and writing agree.
	 */
	@JsonProperty(TREND_ELEMENTS_PROPERTY)
	private final @NonNull List<TgaTrendElement> trendElements;

	@JsonCreator
	/* package */ TgaTrend(@JsonProperty long baseline,
			@JsonProperty @NonNull CommitDescriptor endCommit,
			@JsonProperty(TREND_ELEMENTS_PROPERTY) @NonNull List<TgaTrendElement> trendElements) {
		// Fails with a message naming the JSON property, so input lacking endCommit or elements is
		// reported by that name; the primitive baseline needs no check.
		CCSMAssert.isNotNull(endCommit, () -> String.format("Expected \"%s\" to be not null", END_COMMIT_PROPERTY));
		CCSMAssert.isNotNull(trendElements, () -> String.format("Expected \"%s\" to be not null", TREND_ELEMENTS_PROPERTY));
		this.baseline = baseline;
		this.endCommit = endCommit;
		// The list is kept as passed in and is only handed out through getTrendElements.
		this.trendElements = trendElements;
	}

	public long getBaseline() {
		return baseline;
	}

	public @NonNull CommitDescriptor getEndCommit() {
		return endCommit;
	}

	public @NonNull UnmodifiableList<TgaTrendElement> getTrendElements() {
		// Wraps the list through CollectionUtils.asUnmodifiable on every call, so callers cannot
		// change the trend through the returned list.
		return CollectionUtils.asUnmodifiable(trendElements);
	}

	@Override
	public String toString() {
		return "TgaTrend{" +
				"baseline=" + baseline +
				", endCommit=" + endCommit +
				", trendElements=" + trendElements +
				'}';
	}

	/**
	 * Records the test gap count of a specific time in the trend data.
	 */
	/* package */ @IndexValueClass
	static class TgaTrendElement implements Serializable, Comparable<TgaTrendElement> {
		private static final long serialVersionUID = 1L;
		private static final String TIME_PROPERTY = "time";
		private static final String COUNTS_PROPERTY = "counts";

		/**
		 * Serialized as "time" rather than "timestamp", and the constructor reads it under the
		 * same name.
		 */
		@JsonProperty(TIME_PROPERTY)
		private final long timestamp;

		@JsonProperty
		private final CounterSet<ETestGapState> counts;

		@JsonCreator
		/* package */ TgaTrendElement(@JsonProperty(TIME_PROPERTY) long timestamp, @JsonProperty @NonNull CounterSet<ETestGapState> counts) {
			CCSMAssert.isNotNull(counts, () -> String.format("Expected \"%s\" to be not null", COUNTS_PROPERTY));
			this.timestamp = timestamp;
			this.counts = counts;

		}

		/**
		 * Converts a TGA count trend entry computed by the Melnevo instance to a more readable trend data point
		 * that only considers the relevant states and provides a state - value mapping.
		 *
		 * @param trendEntry the trend entry the Melnevo instance computed
		 * @return a more readable trend entry
		 */
		public static TgaTrendElement of(TgaTrendComputer.@NonNull TgaTrendEntry trendEntry) {
			CCSMAssert.isNotNull(trendEntry, () -> String.format("Expected \"%s\" to be not null", "trendEntry"));
			// Checks the entry's state keys against EXPECTED_TEST_GAP_COUNT_STATES before anything
			// is copied.
			TestGapAnalysisComparisonContribution.assertOnlyExpectedStates(trendEntry.counts().keySet(),
					TestGapAnalysisComparisonContribution.EXPECTED_TEST_GAP_COUNT_STATES);
			// Builds a new enum-keyed counter and increments each state by the entry's value, so
			// the element does not share the entry's map.
			CounterSet<@NonNull ETestGapState> counts = CounterSet.forEnum(ETestGapState.class);
			trendEntry.counts().forEach(counts::inc);

			return new TgaTrendElement(trendEntry.timestamp(), counts);
		}

		public long getTimestamp() {
			return timestamp;
		}

		public CounterSet<ETestGapState> getCounts() {
			return counts;
		}

		/** Orders the elements by time. */
		@Override
		public int compareTo(TgaTrendElement other) {
			// Only timestamps are compared, so two elements at the same time compare as equal even
			// with different counts.
			return Long.compare(timestamp, other.timestamp);
		}

		@Override
		public String toString() {
			return "TgaTrendElement{" +
					"timestamp=" + timestamp +
					", counts=" + counts +
					'}';
		}
	}

}
