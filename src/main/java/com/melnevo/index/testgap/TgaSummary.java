package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Represents a test gap summary, computed from the counted
 * {@link ETestGapState}s and the {@link ETgaAssessmentType}.
 */
@IndexValueClass
public class TgaSummary implements Comparable<TgaSummary>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Comparator for {@link TgaSummary}. */
	private static final Comparator<TgaSummary> TGA_SUMMARY_COMPARATOR = Comparator
			// C1
			.comparingDouble((TgaSummary tgaSummary) -> tgaSummary.testGapRatio)
			// C2
			.thenComparingDouble(
					tgaSummary -> TgaAggregationUtils.calculateUntestedChangedMethodsRatio(tgaSummary.states))
			// C3
			.thenComparingDouble(
					tgaSummary -> TgaAggregationUtils.calculateUntestedAddedMethodsRatio(tgaSummary.states));

	/** The test gap ratio. */
	@JsonProperty
	protected final double testGapRatio;

	/** The number of test gaps. */
	@JsonProperty
	protected final int numberOfTestGaps;

	/**
	 * Passed to the ratio calculation in the constructor, so the stored ratio always matches this
	 * assessment type.
	 */
	@JsonProperty
	private final ETgaAssessmentType assessmentType;

	/**
	 * Counts per state; the comparator recomputes the changed and added ratios from these on each
	 * comparison instead of caching them.
	 */
	@JsonProperty
	private final CounterSet<ETestGapState> states;

	/**
	 * Creates a test gap summary from the given {@link CounterSet}.
	 */
	@JsonCreator
	public TgaSummary(@JsonProperty ETgaAssessmentType assessmentType, @JsonProperty CounterSet<ETestGapState> states) {
		this.assessmentType = assessmentType;
		this.states = states;
		// Both derived values are computed once here from the constructor arguments and never
		// updated, so changing what states holds later leaves them stale.
		testGapRatio = TgaAggregationUtils.calculateRatio(assessmentType, states);
		numberOfTestGaps = TgaAggregationUtils.countTestGaps(states);
	}

	/**
	 * Compares two {@code TgaSummary} instances. Summaries without states are
	 * ordered before summaries with states. Summaries with states are compared
	 * as follows:
	 * <ul>
	 * <li>Summaries with smaller {@link #testGapRatio} compare smaller. (C1)
	 * <li>On ties, summaries with a smaller untested changed methods ratio
	 * compare smaller. (C2)
	 * <li>On further ties, summaries with a smaller untested added methods
	 * ratio compare smaller. (C3)
	 * </ul>
	 */
	@Override
	public int compareTo(@NonNull TgaSummary other) {
		// A summary with a total of zero states has no meaningful ratios, so it is ordered apart
		// instead of being ranked by ratio.
		boolean hasStates = getTotalStates() > 0;
		boolean otherHasStates = other.getTotalStates() > 0;

		if (hasStates && otherHasStates) {
			return TGA_SUMMARY_COMPARATOR.compare(this, other);
		}

		// Reached when at least one side has no states: false sorts before true, so empty
		// summaries come first and two empty summaries compare equal.
		return Boolean.compare(hasStates, otherHasStates);
	}

	/** Returns the number of total states. */
	public int getTotalStates() {
		return states.getTotal();
	}

	/** Returns the number of test gaps. */
	public int getNumberOfTestGaps() {
		return numberOfTestGaps;
	}

	/**
	 * Returns the test gap ratio.
	 *
	 * @see TgaAggregationUtils#calculateRatio(ETgaAssessmentType, CounterSet)
	 */
	public double getTestGapRatio() {
		return testGapRatio;
	}

	/** Returns all states and their count. */
	public CounterSet<ETestGapState> getStates() {
		return states;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}
}
