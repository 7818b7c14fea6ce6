package com.melnevo.index.external.input.external_storage.migration.commit_clustering;

import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.Nullable;

/**
 * Cluster of multiple {@link CommitDescriptor}s that all should be uploading to the same Melnevo timestamp.
 *
 * @param storageTargetCommit      The commit to which the data of the {@link #commits} should be migrated.
 * @param storageTargetRevision    the revision 1:1 associated to {@link #storageTargetCommit}
 */
public record CommitCluster(
		CommitDescriptor storageTargetCommit,
		@Nullable String storageTargetRevision,
		List<CommitAndPartition> commits
) {

	/**
	 * Returns a set, so duplicate commits from several partitions appear once.
	 */
	public Set<CommitDescriptor> extractCommitDescriptors() {
		return commits.stream().map(CommitAndPartition::commit).collect(Collectors.toSet());
	}

	private List<String> extractPartitions() {
		return commits.stream().map(CommitAndPartition::partition).distinct().sorted().toList();
	}

	@Override
	public String toString() {
		// Clusters built by ClusterByTimestamp always have commits; this branch only covers
		// clusters created elsewhere.
		if (commits.isEmpty()) {
			return "CommitCluster[]";
		}
		StringBuilder sb =
				new StringBuilder("CommitCluster for " + storageTargetCommit + " (" + storageTargetRevision + "): ");
		if (commits.size() == 1) {
			CommitAndPartition commitAndPartition = Iterables.getOnlyElement(commits);
			sb.append(commitAndPartition.commit().toString())
					.append(", partition: ").append(commitAndPartition.partition());
		} else {
			// Shows first and last commit as a range, assuming the commits are in timestamp order.
			sb.append("[")
					.append(commits.getFirst().commit().toString())
					.append(" - ")
					.append(Iterables.getLast(commits).commit().toString())
					.append("], partitions: ")
					.append(extractPartitions());
		}
		return sb.toString();
	}
}
