package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serial;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A test cluster that represents multiple tests grouped because they cover the exact same set of methods.
 */
public class PrioritizableTestCluster extends PrioritizableTestBase {

	/**
	 * For serialization compatibility.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String clusterId;

	@JsonProperty
	private final List<PrioritizableTest> tests;

	@JsonCreator
	private PrioritizableTestCluster(@JsonProperty String clusterId,
									 @JsonProperty List<PrioritizableTest> tests) {
		this.clusterId = clusterId;
		// Copies the list so later updates never write into the caller's list.
		this.tests = new ArrayList<>(tests);
	}

	/**
	 * Creates a test cluster representing multiple tests with a common identifier. The cluster's coverage is
	 * the union of all tests' coverage.
	 *
	 * @param clusterId a common identifier for the cluster.
	 * @param tests the list of tests to group in this cluster (must cover the exact same methods)
	 */
	public static PrioritizableTestCluster create(String clusterId, List<PrioritizableTest> tests) {
		// Coverage bits are derived from the members, so the cluster is usable only after this
		// recomputation.
		PrioritizableTestCluster cluster = new PrioritizableTestCluster(clusterId, tests);
		cluster.recomputeCoveredMethodsBitsFromTests();
		return cluster;
	}

	public String getClusterId() {
		return clusterId;
	}

	public List<PrioritizableTest> getTests() {
		return Collections.unmodifiableList(tests);
	}

	/**
	 * Must be used instead of mutating the members directly: it invalidates the cached duration
	 * and recomputes coverage.
	 */
	public void updateTestsInCluster(List<PrioritizableTest> tests) {
		this.tests.clear();
		this.tests.addAll(tests);

		// Forces getDurationInMs to re-sum the new members on next access.
		this.durationInMs = null;
		recomputeCoveredMethodsBitsFromTests();
	}

	private void recomputeCoveredMethodsBitsFromTests() {
		// An empty member list yields an empty union, so the cluster covers nothing.
		BitSet unionBits = new BitSet();
		for (PrioritizableTest test : tests) {
			unionBits.or(test.getCoveredMethodsBits());
		}
		initCoveredMethodsBits(unionBits);
	}

	@Override
	public long getNumberOfCoveredMethods() {
		return getCoveredMethodsCount();
	}

	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		return tests.stream()
				.flatMap(test -> test.getSelectionReasons().stream())
				.collect(Collectors.toSet());
	}

	@Override
	public Optional<Long> getDurationInMs() {
		// Cached sum; stays valid only while the members are unchanged.
		if(durationInMs == null){
			// Get and cache the sum of all individual test durations
			durationInMs = 0L;
			for(PrioritizableTest test : tests){
				// Members without a known duration count with the default, e.g. two unknown tests
				// give 20000 ms.
				long testDuration = test.getDurationInMs(ITestPrioritizationStrategy.DEFAULT_TEST_DURATION);
				durationInMs += testDuration;
			}
		}

		return Optional.of(durationInMs);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public String getIdentifier() {
		return clusterId;
	}

	@Override
	public boolean isEmpty(){
		// A cluster whose members were all dropped under the budget is empty and gets skipped.
		return tests.isEmpty();
	}
}
