/*
 * Wraps each finding in a cluster of its own, in input order, so an empty list yields no clusters.
 */
package com.melnevo.index.comments;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;

/** Puts every finding into a cluster of its own. */
public class SingleFindingClusterStrategy implements IFindingClusterStrategy {

	@Override
	public List<FindingCluster> getFindingClusters(List<TrackedFinding> findings) {
		List<FindingCluster> clusters = new ArrayList<>(findings.size());
		for (TrackedFinding finding : findings) {
			// A finding listed twice gives two equal clusters; Set.of rejects a null finding.
			clusters.add(new FindingCluster(FindingCluster.EFindingClusterType.SINGLE_FINDING, Set.of(finding)));
		}
		return clusters;
	}
}
