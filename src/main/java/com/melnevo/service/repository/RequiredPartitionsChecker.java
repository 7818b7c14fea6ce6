package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Helper for validating that all required partitions are present and have been uploaded after the most recent repository commit.
 * <p>
 * Uploads done before the next code commit on the same branch are accepted.
 */
public class RequiredPartitionsChecker {


	/** Helper for looking up the most recent relevant repository commits for each connector. */
	private final LatestConnectorCommitsLookup latestConnectorCommitsLookup;

	/**
	 * Used to find the next commit on the same branch, which bounds the upload window.
	 */
	private final CommitDescriptorIndex commitDescriptorIndex;
	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * Opens both indexes at construction, so storage errors surface here rather than in the first
	 * check.
	 */
	public RequiredPartitionsChecker(ConfigurationInitializationContext initializationContext,
									 ProjectStorageSystem projectStorageSystem) throws StorageException {
		this.projectStorageSystem = projectStorageSystem;
		this.latestConnectorCommitsLookup =
				new LatestConnectorCommitsLookup(initializationContext, projectStorageSystem);
		commitDescriptorIndex =
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/**
	 * Returns a list containing for each connector, if all required partitions have been uploaded.
	 * If they haven't, the missing partitions are returned in {@link MissingPartitionInfo#missingPartitions}.
	 *
	 * @param commit Commit to check the uploads for. Any uploads up until the next commit on the same branch are
	 *               considered valid.
	 * @return An empty list if no latest commit was found for any connector, otherwise a list with one
	 * {@link MissingPartitionInfo} per connector.
	 */
	public List<MissingPartitionInfo> checkMissingPartitionUploads(CommitDescriptor commit)
			throws StorageException, ProjectConfigurationException {

		// Holds at most one latest commit per connector identifier. Connectors without commits are
		// simply absent from the map.
		Map<String, CommitDescriptor> latestCommitsByConnector = latestConnectorCommitsLookup.getLatestCommitPerConnector(commit);
		// If no connector has a commit yet, nothing can be checked, so the result is an empty list
		// instead of one entry per connector.
		if (latestCommitsByConnector.isEmpty()) {
			return Collections.emptyList();
		}

		List<MissingPartitionInfo> missingUploads = new ArrayList<>();
		// Iterates over every configured connector, not only those with commits, so the result has
		// exactly one entry per connector.
		for (RepositoryConnectorDescriptorBase repositoryDescriptor : latestConnectorCommitsLookup.getRepositoryConnectorDescriptors()) {
			missingUploads.add(checkExternalUploads(repositoryDescriptor, latestCommitsByConnector));
		}

		return missingUploads;
	}

	private MissingPartitionInfo checkExternalUploads(RepositoryConnectorDescriptorBase repositoryDescriptor,
													  Map<String, CommitDescriptor> latestCommitsByConnector)
			throws StorageException {
		Set<String> requiredPartitions = repositoryDescriptor.getPartitionsRequiredForSecurityView();
		CommitDescriptor latestCommit = latestCommitsByConnector.get(repositoryDescriptor.getConnectorIdentifier());

		// The connector has no commit yet. It is reported with a null commit and an empty missing
		// set, so it is not flagged for missing uploads.
		if (latestCommit == null) {
			return new MissingPartitionInfo(repositoryDescriptor.getConnectorIdentifier(), null, requiredPartitions,
					Collections.emptySet());
		}

		// The set is copied into a list so that the returned update commits can be matched to
		// partitions by position.
		Set<String> uploadedPartitions = getPartitionsWithProcessedUploads(latestCommit, new ArrayList<>(requiredPartitions));
		// Any required partition without a qualifying upload counts as missing.
		Set<String> missingUploadedPartitions = CollectionUtils.subtract(requiredPartitions, uploadedPartitions);
		return new MissingPartitionInfo(repositoryDescriptor.getConnectorIdentifier(), latestCommit, requiredPartitions, missingUploadedPartitions);
	}

	/**
	 * Returns the partitions whose last update lies at or after the commit's timestamp, within the
	 * window read up to the next code commit.
	 */
	private Set<String> getPartitionsWithProcessedUploads(CommitDescriptor commit,
														  List<String> requiredPartitions)
			throws StorageException {
		// The list is expected to be positionally aligned with the required partitions. Its
		// entries may be null for partitions that were never uploaded.
		List<CommitDescriptor> lastUpdateCommitsForRequiredPartitions =
				getLastUpdateCommitsForRequiredPartitions(commit, requiredPartitions);
		// An empty result means no required partition has been uploaded, and it also keeps the
		// indexed loop below from running past the end of the list.
		if (lastUpdateCommitsForRequiredPartitions.isEmpty()) {
			return Collections.emptySet();
		}
		Set<String> partitionsWithProcessedUploads = new HashSet<>();
		for (int i = 0; i < requiredPartitions.size(); i++) {
			CommitDescriptor commitDescriptor = lastUpdateCommitsForRequiredPartitions.get(i);
			// last update needs to be at or after the commit because that commit is the one being reported
			if (commitDescriptor != null && commitDescriptor.getTimestamp() >= commit.getTimestamp()) {
				partitionsWithProcessedUploads.add(requiredPartitions.get(i));
			}
		}
		return partitionsWithProcessedUploads;
	}

	/**
	 * Returns the timestamp of the next commit on the same branch or the maximum value if no commits follow.
	 */
	private long getNextCodeCommitTimestamp(CommitDescriptor commit) throws StorageException {

		// The lower bound is timestamp + 1 so the commit itself is excluded. For example, a commit
		// at 1000 searches from 1001 to Long.MAX_VALUE.
		List<CommitDescriptor> allCommitsOnBranchBetweenInclusive = commitDescriptorIndex
				.getAllCommitsOnBranchBetweenInclusive(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() + 1),
						new CommitDescriptor(commit.getBranchName(), Long.MAX_VALUE));

		// The earliest later commit is taken. If there is none, Long.MAX_VALUE lets every upload
		// made after the commit count.
		return allCommitsOnBranchBetweenInclusive.stream().map(CommitDescriptor::getTimestamp).min(Long::compareTo)
				.orElse(Long.MAX_VALUE);
	}

	private List<CommitDescriptor> getLastUpdateCommitsForRequiredPartitions(CommitDescriptor commit,
																			 List<String> requiredPartitions)
			throws StorageException {
		// Reading history up to the next code commit accepts uploads made between the two commits,
		// as the class description states.
		long nextCommitTimestamp = getNextCodeCommitTimestamp(commit);

		HistoryAccessOption historyAccessOption =
				HistoryAccessOption.readCommit(new CommitDescriptor(commit.getBranchName(), nextCommitTimestamp));

		// The index is opened fresh on each call, because the history access option depends on the
		// commit being checked.
		ExternalResultsPartitionLastUpdateIndex lastUpdateIndex =
				projectStorageSystem.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class,
						historyAccessOption);

		return lastUpdateIndex.getLastUpdatedCommits(requiredPartitions);
	}

	/**
	 * Represents the status of an external upload with required partitions.
	 *
	 * @param connectorIdentifier connector id of the external upload.
	 * @param latestCommit        latest commit before the current commit on the same branch in order to know which upload
	 *                            we're talking about. {@code null} if no such commit of the current connector exists yet.
	 * @param requiredPartitions  partitions required for the security view.
	 * @param missingPartitions   missing partitions until the latest upload.
	 */
	public record MissingPartitionInfo(@JsonProperty String connectorIdentifier,
									   @JsonProperty @Nullable CommitDescriptor latestCommit,
									   @JsonProperty Set<String> requiredPartitions,
									   @JsonProperty Set<String> missingPartitions) { }

}
