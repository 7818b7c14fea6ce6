package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Summary of the result metrics of a change-independent job. Variants with a stored test list additionally carry
 * {@link #testDurationMillis()} and {@link #testListHash()}.
 */
@IndexValueClass
public record ChangeIndependentJobResultSummary(@JsonProperty("coverage") double retainedTestCoverage,
												@JsonProperty int testCount,
												@JsonProperty int candidateTestCount,
												@JsonProperty @Nullable String testListHash,
												@JsonProperty long testDurationMillis)
		implements ITestSuggestionJobResultSummary {

	/**
	 * Rejects only negative durations; counts and coverage are not range-checked here.
	 */
	public ChangeIndependentJobResultSummary {
		if (testDurationMillis < 0) {
			throw new IllegalArgumentException("Test duration must not be negative!");
		}
	}

	/**
	 * The neutral summary with all values zero and no test list hash.
	 */
	public static ChangeIndependentJobResultSummary empty() {
		// Duration 0 passes the non-negative check, and the hash is null because no test list was
		// stored.
		return new ChangeIndependentJobResultSummary(0.0, 0, 0, null, 0);
	}

	/** Returns a copy additionally carrying stored-test-list derived values. */
	public ChangeIndependentJobResultSummary withStoredTestList(long testDurationMillis, @Nullable String testListHash) {
		return new ChangeIndependentJobResultSummary(retainedTestCoverage(), testCount(), candidateTestCount(),
				testListHash, testDurationMillis);
	}

	@JsonProperty("coverage")
	public double retainedTestCoverage() {
		return retainedTestCoverage;
	}

	@JsonProperty
	public int testCount() {
		return testCount;
	}

	@JsonProperty
	public int candidateTestCount() {
		return candidateTestCount;
	}

	@JsonProperty
	public @Nullable String testListHash() {
		return testListHash;
	}

	@JsonProperty
	public long testDurationMillis() {
		return testDurationMillis;
	}
}
