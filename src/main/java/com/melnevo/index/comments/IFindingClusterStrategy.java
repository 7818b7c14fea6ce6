package com.melnevo.index.comments;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Groups the findings of a path into {@link FindingCluster}s that are commented on together. */
public interface IFindingClusterStrategy {

	/** Returns the clusters of the given findings (of one path). Every finding is in at most one cluster. */
	List<FindingCluster> getFindingClusters(List<TrackedFinding> findings);

	/** Returns the clusters of the given findings at the given path. */
	default List<FindingCluster> getFindingClusters(UniformPath uniformPath, List<TrackedFinding> findings) {
		return getFindingClusters(findings);
	}
}
