package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.abap.UniqueAbapElementName;

/**
 * ABAP elements modified under the same {@link CommitInfo} within a short time, which are committed together. Clusters
 * are ordered by their commit time, so that they are committed in the order the changes happened.
 */
public class CommitCluster implements Comparable<CommitCluster> {

	private static final Comparator<CommitCluster> ORDER = Comparator.comparing(CommitCluster::getCommitTime)
			.thenComparing(cluster -> cluster.commitInfo.getUserName())
			.thenComparing(cluster -> cluster.commitInfo.getCommitMessage());

	private final CommitInfo commitInfo;

	private final Set<UniqueAbapElementName> elements = new LinkedHashSet<>();

	/** Time of the latest modification in this cluster. */
	private @Nullable Instant commitTime;

	/** Creates an empty cluster for the given commit info. */
	public CommitCluster(CommitInfo commitInfo) {
		this.commitInfo = commitInfo;
	}

	/** Adds an element modified at the given time; the cluster's commit time is its latest modification. */
	public void addElement(UniqueAbapElementName element, Instant modificationTime) {
		elements.add(element);
		if (commitTime == null || modificationTime.isAfter(commitTime)) {
			commitTime = modificationTime;
		}
	}

	/** Returns who made the changes, and in which transport. */
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}

	/** Returns the modified elements. */
	public Set<UniqueAbapElementName> getElements() {
		return elements;
	}

	/** Returns the time of the latest modification, at which the cluster is committed. */
	public Instant getCommitTime() {
		return commitTime == null ? Instant.EPOCH : commitTime;
	}

	@Override
	public int compareTo(CommitCluster other) {
		return ORDER.compare(this, other);
	}

	@Override
	public String toString() {
		return commitInfo + " at " + commitTime + ": " + elements;
	}
}
