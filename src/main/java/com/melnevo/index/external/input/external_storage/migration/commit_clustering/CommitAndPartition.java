package com.melnevo.index.external.input.external_storage.migration.commit_clustering;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Point on the Melnevo timeline with the affiliated partition of the data. */
public record CommitAndPartition(CommitDescriptor commit, String partition)
		implements Comparable<CommitAndPartition> {

	@Override
	public int compareTo(CommitAndPartition o) {
		// Ordering uses only the commit, so uploads of different partitions at the same commit
		// compare as equal.
		return commit.compareTo(o.commit);
	}
}
