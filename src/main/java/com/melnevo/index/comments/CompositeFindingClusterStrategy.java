/*
 * Chains clustering strategies: each strategy gets only the findings that earlier strategies left
 * in no cluster, and all clusters come back in the order they were produced.
 */
package com.melnevo.index.comments;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Applies several strategies in order: each strategy clusters the findings the previous ones left unclustered.
 */
public class CompositeFindingClusterStrategy implements IFindingClusterStrategy {

	private final List<IFindingClusterStrategy> strategies;

	/** Constructor. */
	public CompositeFindingClusterStrategy(List<IFindingClusterStrategy> strategies) {
		this.strategies = strategies;
	}

	@Override
	public List<FindingCluster> getFindingClusters(List<TrackedFinding> findings) {
		List<FindingCluster> clusters = new ArrayList<>();
		// The copy lets clustered findings be removed without changing the caller's list.
		List<TrackedFinding> remaining = new ArrayList<>(findings);
		for (IFindingClusterStrategy strategy : strategies) {
			// Once every finding is clustered, the later strategies are not asked at all.
			if (remaining.isEmpty()) {
				break;
			}
			for (FindingCluster cluster : strategy.getFindingClusters(remaining)) {
				clusters.add(cluster);
				remaining.removeAll(cluster.getFindings());
			}
		}
		return clusters;
	}
}
