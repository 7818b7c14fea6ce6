package com.melnevo.index.comments;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * A group of findings at one path that are commented on together in a code review, and the kind of the group, which
 * decides how the comment is created.
 */
public class FindingCluster implements Serializable, Comparable<FindingCluster> {

	private static final long serialVersionUID = 1L;

	/** The kinds of finding clusters. */
	public enum EFindingClusterType {

		/** A single finding, commented on by itself. */
		SINGLE_FINDING;

		/** Creates the factory of the review comments for clusters of this type. */
		public ICommentProviderFactory createCommentProviderFactory() {
			return (findings, parameters) -> new SingleFindingCommentProvider(
					findings.getSelectedFindings().getFirst(), parameters.commentedCommit, parameters.linkProvider);
		}
	}

	private final EFindingClusterType findingClusterType;

	private final LinkedHashSet<TrackedFinding> findings;

	/** Constructor. */
	public FindingCluster(EFindingClusterType findingClusterType, Set<TrackedFinding> findings) {
		this.findingClusterType = findingClusterType;
		this.findings = new LinkedHashSet<>(findings);
	}

	/** Returns the kind of the cluster. */
	public EFindingClusterType getFindingClusterType() {
		return findingClusterType;
	}

	/** Returns the findings of the cluster. */
	public Set<TrackedFinding> getFindings() {
		return findings;
	}

	/** Returns the smallest finding ID of the cluster, which orders clusters. */
	private String getFirstFindingId() {
		TreeSet<String> ids = new TreeSet<>();
		findings.forEach(finding -> ids.add(finding.getId()));
		if (ids.isEmpty()) {
			return "";
		}
		return ids.first();
	}

	@Override
	public int compareTo(FindingCluster other) {
		return Comparator.comparing(FindingCluster::getFirstFindingId)
				.thenComparing(FindingCluster::getFindingClusterType).compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FindingCluster cluster && findingClusterType == cluster.findingClusterType
				&& findings.equals(cluster.findings);
	}

	@Override
	public int hashCode() {
		return 31 * findingClusterType.hashCode() + findings.hashCode();
	}

	@Override
	public String toString() {
		return findingClusterType + " " + findings;
	}
}
