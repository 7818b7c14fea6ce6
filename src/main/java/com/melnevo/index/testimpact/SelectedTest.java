package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * @param durationInMs                       duration the test takes to execute.
 * @param rank                               position of the test within the prioritized list.
 * @param suiteDurationInMsUntilAfter        how many ms it takes for this single test to execute in the cumulative
 *                                           suite, including all previous tests.
 * @param additionallyCoveredMethods         This is the number of method that the selected test still needs to cover.
 * @param additionallyCoveredRiskMethods     This is the number of method that the selected test still needs to cover,
 *                                           if only risk methods are considered.
 * @param hasTestwiseCoverage                This indicates if a test has testwise coverage. Can be {@code null} if
 *                                           this information is not available.
 */
@IndexValueClass
public record SelectedTest(@JsonProperty UniformPath uniformPath,
						   @JsonProperty @Nullable String partition,
						   @JsonProperty long durationInMs,
						   @JsonProperty int rank,
						   @JsonProperty Long suiteDurationInMsUntilAfter,
						   @JsonProperty int additionallyCoveredMethods,
						   @JsonProperty int additionallyCoveredRiskMethods,
						   @JsonProperty @Nullable Boolean hasTestwiseCoverage) implements Serializable {

	/**
	 * Factory method to create a new {@link SelectedTest} without information about the cumulated suite duration or the
	 * additionally covered methods.
	 */
	public static SelectedTest withoutRanking(UniformPath uniformPath, String partition, Long duration) {
		// The rank is 0 and the cumulative duration is 0 until the test is placed in a list.
		return new SelectedTest(uniformPath, partition, duration, 0, 0L, 0, 0, null);
	}

	public static SelectedTest withAdditionallyCoveredMethods(SelectedTest result,
															  int additionallyCoveredMethods) {
		// The count of risk methods is reset to 0.
		return new SelectedTest(
				result.uniformPath,
				result.partition,
				result.durationInMs,
				result.rank,
				result.suiteDurationInMsUntilAfter,
				additionallyCoveredMethods,
				0,
				result.hasTestwiseCoverage
		);
	}

	public static SelectedTest withCoverage(SelectedTest result,
											int additionallyCoveredMethods,
											int additionallyCoveredRiskMethods) {
		return new SelectedTest(
				result.uniformPath,
				result.partition,
				result.durationInMs,
				result.rank,
				result.suiteDurationInMsUntilAfter,
				additionallyCoveredMethods,
				additionallyCoveredRiskMethods,
				result.hasTestwiseCoverage
		);
	}

	public PartitionAndPath toPartitionAndPath() {
		return new PartitionAndPath(partition, uniformPath);
	}

	/**
	 * This is the number of method that the selected test still needs to cover.
	 */
	public int getNumberOfAdditionalCoveredMethods() {
		return additionallyCoveredMethods;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SelectedTest that = (SelectedTest) o;
		return Objects.equals(uniformPath, that.uniformPath) && Objects.equals(partition,
				that.partition);
	}

	@Override
	public int hashCode() {
		// Kept in line with equals so that hash sets group tests by path and partition alone.
		return Objects.hash(uniformPath, partition);
	}
}
