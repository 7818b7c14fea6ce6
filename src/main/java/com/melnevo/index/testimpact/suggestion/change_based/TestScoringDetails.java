package com.melnevo.index.testimpact.suggestion.change_based;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Scoring details of a test method.
 */
@IndexValueClass
public class TestScoringDetails implements Serializable {

	private static final long serialVersionUID = -1L;

	/**
	 * Path to the test method source code.
	 */
	@JsonProperty
	private final UniformPath testImplementation;

	/**
	 * The rank of this test.
	 */
	@JsonProperty
	private final int rank;

	/**
	 * Similarity score of the test implementation to the changes made between two analyzed commits.
	 */
	@JsonProperty
	private final double score;

	/**
	 * Explanation of the {@link #score}, mapping each matched key to its value. Empty if no explanation is available.
	 */
	@JsonProperty
	private final Map<String, Double> matchExplanation;

	/**
	 * Maps a partition to the total duration before and after other tests of the same partition ran.
	 */
	@JsonProperty
	private final Map<String, Long> totalPartitionDurationInMs;

	/**
	 * Maps a test suite to the total duration before and after other tests of the same partition ran.
	 */
	@JsonProperty("totalSuiteDurationInMillisAfter")
	private final Map<String, Long> totalSuiteDurationInMsUntilAfter;

	/**
	 * Whether this {@link #testImplementation} has been added or changed between two analyzed commits.
	 */
	@JsonProperty
	private final ETestChangeStatus changeStatus;

	/** Assures that empty {@link Map}s are instantiated if a {@code null} value is passed. */
	@JsonCreator
	public TestScoringDetails(@JsonProperty UniformPath testImplementation, @JsonProperty int rank,
			@JsonProperty double score, @JsonProperty @Nullable Map<String, Double> matchExplanation,
			@JsonProperty @Nullable Map<String, Long> totalPartitionDurationInMs, @Nullable Map<String, Long> totalSuiteDurationInMsUntilAfter,
			@JsonProperty @Nullable ETestChangeStatus changeStatus) {
		this.testImplementation = testImplementation;
		this.rank = rank;
		this.score = score;
		// Null maps become empty immutable maps, so the getters never return null and callers
		// can't modify them.
		this.matchExplanation = Objects.requireNonNullElse(matchExplanation, Map.of());
		this.totalPartitionDurationInMs = Objects.requireNonNullElse(totalPartitionDurationInMs, Map.of());
		this.totalSuiteDurationInMsUntilAfter = Objects.requireNonNullElse(totalSuiteDurationInMsUntilAfter, Map.of());
		// A missing status (for example in older JSON) counts as UNCHANGED.
		this.changeStatus = Objects.requireNonNullElse(changeStatus, ETestChangeStatus.UNCHANGED);
	}

	/**
	 * @see #TestScoringDetails(UniformPath, int, double, Map, Map, Map, ETestChangeStatus)
	 */
	public TestScoringDetails(UniformPath testImplementation, int rank, double score, @Nullable Map<String, Double> matchExplanation,
			@Nullable Map<String, Long> totalPartitionDurationInMs, @Nullable Map<String, Long> totalSuiteDurationInMsUntilAfter) {
		this(testImplementation, rank, score, matchExplanation, totalPartitionDurationInMs, totalSuiteDurationInMsUntilAfter,
				ETestChangeStatus.UNCHANGED);
	}

	/**
	 * Use this constructor if no time details are available and no information about if the test was added or changed.
	 * 
	 * @see #TestScoringDetails(UniformPath, int, double, Map, Map, Map)
	 */
	public TestScoringDetails(UniformPath testImplementation, int rank, double score, @Nullable Map<String, Double> matchExplanation) {
		this(testImplementation, rank, score, matchExplanation, Map.of(), Map.of(), ETestChangeStatus.UNCHANGED);
	}

	/**
	 * @see #testImplementation
	 */
	public UniformPath getTestImplementation() {
		return testImplementation;
	}

	/**
	 * @return The name of the {@link #testImplementation}.
	 */
	public String getName() {
		return testImplementation.toString();
	}

	/**
	 * @see #rank
	 */
	public int getRank() {
		return rank;
	}

	/**
	 * @see #score
	 */
	public double getScore() {
		return score;
	}

	/**
	 * @see #changeStatus
	 */
	public ETestChangeStatus getChangeStatus() {
		return changeStatus;
	}

	/**
	 * @return true if this test was added or changed during the analyzed commits.
	 */
	public boolean isAddedOrChanged() {
		return changeStatus.isAddedOrChanged();
	}

	/**
	 * @see #matchExplanation
	 */
	public Map<String, Double> getMatchExplanation() {
		return matchExplanation;
	}

	/**
	 * @see #totalPartitionDurationInMs
	 */
	public Map<String, Long> getTotalPartitionDurationInMs() {
		return totalPartitionDurationInMs;
	}

	/**
	 * @return The maximum of {@link #totalPartitionDurationInMs}, or 0 if there is none.
	 */
	public long getMaxTotalPartitionDurationInMs() {
		// The largest duration across partitions. Given {"a": 120, "b": 300} it returns 300; an
		// empty map gives 0.
		return totalPartitionDurationInMs.values().stream().max(Long::compare).orElse(0L);
	}

	/**
	 * Copies this {@link TestScoringDetails} instance but substitutes the rank.
	 */
	public TestScoringDetails withRank(int rank) {
		return new TestScoringDetails(testImplementation, rank, score, matchExplanation, totalPartitionDurationInMs,
				totalSuiteDurationInMsUntilAfter, changeStatus);
	}

	/**
	 * Copies this {@link TestScoringDetails} instance but removes the match explanation.
	 */
	public TestScoringDetails withoutMatchExplanation() {
		// Everything except the explanation is kept, rank included. Use withRank to change the
		// rank.
		return new TestScoringDetails(testImplementation, rank, score, Map.of(), totalPartitionDurationInMs,
				totalSuiteDurationInMsUntilAfter, changeStatus);
	}
	
}
