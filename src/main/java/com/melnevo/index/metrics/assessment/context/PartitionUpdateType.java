package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;

/**
 * How the external results of a partition (e.g. uploaded process metrics) were updated between a baseline and an end
 * of a time range, which decides whether the values at both ends can be compared.
 */
public enum PartitionUpdateType {

	/** The partition has results at both ends, the end ones for the end commit. */
	BOTH_COMPLETE,

	/** The partition has results at the end but none at the baseline. */
	BASELINE_INCOMPLETE,

	/** The latest results of the partition at the end are older than the end commit. */
	BRANCH_HEAD_OUTDATED,

	/** The partition was not updated between baseline and end. */
	NO_UPDATES;

	/**
	 * Computes how the partition was updated between the two access options. The path is the element whose values
	 * are compared; all elements of the partition were updated together.
	 */
	public static PartitionUpdateType computePartitionUpdateType(ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption startHistoryAccessOption, HistoryAccessOption endHistoryAccessOption,
			String partition, UniformPath uniformPath) throws StorageException {
		Optional<CommitDescriptor> startUpdate = projectStorageSystem
				.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, startHistoryAccessOption)
				.getLastUpdatedCommit(partition);
		Optional<CommitDescriptor> endUpdate = projectStorageSystem
				.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, endHistoryAccessOption)
				.getLastUpdatedCommit(partition);
		if (endUpdate.isEmpty() || endUpdate.equals(startUpdate)) {
			return NO_UPDATES;
		}
		if (startUpdate.isEmpty()) {
			return BASELINE_INCOMPLETE;
		}
		if (!endHistoryAccessOption.isReadHead()
				&& endUpdate.get().getTimestamp() < endHistoryAccessOption.getTimestamp()) {
			return BRANCH_HEAD_OUTDATED;
		}
		return BOTH_COMPLETE;
	}
}
