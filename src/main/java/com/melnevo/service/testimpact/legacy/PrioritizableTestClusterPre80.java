/*
 * Builds the pre-8.0 JSON shape of prioritized test clusters by copying duration, score,
 * covered-method count, rank and cluster ID from current PrioritizableTestCluster objects and
 * converting their tests through PrioritizableTestPre80. Instances are made only through the
 * static from, which converts a whole list.
 */
package com.melnevo.service.testimpact.legacy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/** Pre-8.0 representation of a {@link PrioritizableTestCluster}. */
public class PrioritizableTestClusterPre80 {
	@JsonProperty
	protected @Nullable Long durationInMs;

	@JsonProperty
	private double currentScore;

	/**
	 * Serialized under the name additionallyCoveredMethodCount; the initial zero is always
	 * overwritten by the constructor.
	 */
	@JsonProperty(value = "additionallyCoveredMethodCount")
	private int numberOfAdditionallyCoveredMethods = 0;

	@JsonProperty
	private Integer rank;

	@JsonProperty
	private final String clusterId;

	@JsonProperty
	private final List<PrioritizableTestPre80> tests;

	private PrioritizableTestClusterPre80(PrioritizableTestCluster prioritizableTestCluster) {
		// The field type allows null, but the value is taken from getDurationInMs called with 0L.
		this.durationInMs = prioritizableTestCluster.getDurationInMs(0L);
		this.currentScore = prioritizableTestCluster.getCurrentScore();
		this.numberOfAdditionallyCoveredMethods = prioritizableTestCluster.getNumberOfAdditionallyCoveredMethods();
		this.rank = prioritizableTestCluster.getRank();
		this.clusterId = prioritizableTestCluster.getClusterId();
		this.tests = PrioritizableTestPre80.from(prioritizableTestCluster.getTests());
	}

	public static List<PrioritizableTestClusterPre80> from(List<PrioritizableTestCluster> prioritizableTestClusters) {
		// Each input cluster produces one output object through the private constructor.
		return CollectionUtils.map(prioritizableTestClusters, PrioritizableTestClusterPre80::new);
	}
}
