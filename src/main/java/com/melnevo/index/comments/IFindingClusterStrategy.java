package com.melnevo.index.comments;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Groups the findings of a path into {@link FindingCluster}s that are commented on together. */
public interface IFindingClusterStrategy {

	/** Returns the clusters of the given findings (of one path). Every finding is in at most one cluster. */
	List<FindingCluster> getFindingClusters(List<TrackedFinding> findings);

	/**
	 * Creates the strategy for the findings of the review comments at the commit of the given parameters. Every finding
	 * is commented by itself: aggregating the findings of a line needs a cluster type for such comments, which
	 * {@link FindingCluster.EFindingClusterType} does not have, so the aggregation setting cannot change the clusters.
	 */
	static IFindingClusterStrategy create(boolean aggregateFindingsOfSameLine,
			ReviewCommentTriggerParameters parameters) {
		return new SingleFindingClusterStrategy();
	}

	/** Returns the clusters of the given findings at the given path. */
	default List<FindingCluster> getFindingClusters(UniformPath uniformPath, List<TrackedFinding> findings) {
		return getFindingClusters(findings);
	}
}
