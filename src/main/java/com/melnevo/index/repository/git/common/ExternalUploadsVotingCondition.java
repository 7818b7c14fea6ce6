/*
 * Checks, for one commit fixed at construction, whether every external upload partition that a
 * connector lists in its option was recorded as updated with that commit. isFulfilledFor reads the
 * option and returns true at once when it is empty. Otherwise it parses the option into partition
 * names and compares them with the partitions the last-update index reports for the commit. One
 * instance can check several connectors against the same commit.
 */
package com.melnevo.index.repository.git.common;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;

/**
 * The condition that the external uploads a connector requires before voting (option
 * {@value VoteSupportingGitRepositoryConnectorDescriptorBase#PARTITIONS_REQUIRED_FOR_VOTING_OPTION_NAME}) are present
 * for the commit to vote on.
 */
public class ExternalUploadsVotingCondition {

	private final ProjectStorageSystem projectStorage;

	private final CommitDescriptor commit;

	/** Constructor. */
	public ExternalUploadsVotingCondition(ProjectStorageSystem projectStorage, CommitDescriptor commit) {
		this.projectStorage = projectStorage;
		this.commit = commit;
	}

	/** Returns whether all partitions the connector requires for voting were uploaded for the commit. */
	public boolean isFulfilledFor(ConnectorConfiguration connector) throws StorageException {
		String requiredPartitions = connector
				.getOptionValue(VoteSupportingGitRepositoryConnectorDescriptorBase.PARTITIONS_REQUIRED_FOR_VOTING_OPTION_NAME);
		// An unset or empty option means nothing is required, so voting is not held back.
		if (StringUtils.isEmpty(requiredPartitions)) {
			return true;
		}
		List<String> required = CollectionOptionDescriptorBase.parseStringToListOfStrings(requiredPartitions);
		// The index is read at the commit's branch and timestamp, so uploads stored later do not
		// count; only the first list of the returned result is used.
		Set<String> uploaded = CollectionUtils.asHashSet(projectStorage
				.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()))
				.getPartitionsUpdatedWithCommit(commit).getFirstList());
		// Order and duplicates in the option don't matter; e.g. required [a, b] with uploaded {a}
		// gives false, and an empty parsed list gives true.
		return uploaded.containsAll(required);
	}
}
