package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Codifies requests to delete stored information about external analysis parts that Melnevo has already moved to
 * external storage.
 */
final class UploadStatusRemover {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalAnalysisStatusIndex statusIndex;
	private final ExternalAnalysisImportSessionIndex sessionIndex;

	public UploadStatusRemover(ExternalAnalysisStatusIndex statusIndex,
							   ExternalAnalysisImportSessionIndex sessionIndex) {
		this.statusIndex = statusIndex;
		this.sessionIndex = sessionIndex;
	}

	/**
	 * Removes any information of externally stored uploads for the given
	 * partition. Returns the list of commits affected by this deletion.
	 * <p>
	 * As a side effect, also deletes pending upload sessions of the affected
	 * commits that target external storage for the given partition and were
	 * uploaded before the given timestamp.
	 */
	public List<CommitDescriptor> forgetUploadsOfPartition(String partition,
														   long deletionTimestamp) throws StorageException {
		// Finding the commits and removing the partition run under one lock on the status index. A
		// status cannot change between the read and the update.
		List<CommitDescriptor> forgottenCommits = statusIndex.computeWithLock(lockedIndex ->
				removePartitionFromStatuses(lockedIndex, externallyStoredUploadCommits(partition, lockedIndex),
						partition));
		// The pending sessions are deleted after the lock is released, and only for the commits
		// that were actually forgotten. A session left for another commit is not touched.
		sessionIndex.deleteSessions(findPendingSessions(forgottenCommits, partition, deletionTimestamp));
		LOGGER.info("Removed {} upload(s) of partition '{}' from the upload list.", forgottenCommits.size(),
				partition);
		return forgottenCommits;
	}

	/**
	 * Removes any information of the externally stored upload for the given commit and partition.
	 * <p>
	 * As a side effect, also deletes pending upload sessions of the commit that
	 * target external storage for the given partition and were uploaded before
	 * the given timestamp. However, the upload is only removed if its archives
	 * are covered, or if there are pending sessions for that partition up to the
	 * given timestamp.
	 */
	public void forgetUpload(CommitDescriptor commit, String partition, long deletionTimestamp,
							 boolean archivesCovered) throws StorageException {
		List<String> pendingSessions = findPendingSessions(List.of(commit), partition, deletionTimestamp);
		// If the archives are not covered and no session is pending, removing the status would
		// lose track of archives that Melnevo cannot find yet. The upload stays listed until it
		// is processed.
		if (!archivesCovered && pendingSessions.isEmpty()) {
			LOGGER.warn("Kept the upload of commit '{}' in partition '{}' in the upload list: "
					+ "Melnevo cannot find its archives before it has processed them. "
					+ "Delete the upload again once it is processed.", commit, partition);
			return;
		}
		List<CommitDescriptor> forgottenCommits = statusIndex.computeWithLock(lockedIndex ->
				removePartitionFromStatuses(lockedIndex, List.of(commit), partition));
		sessionIndex.deleteSessions(pendingSessions);
		LOGGER.info("Removed {} upload(s) of partition '{}' from the upload list.", forgottenCommits.size(),
				partition);
	}

	private static List<CommitDescriptor> externallyStoredUploadCommits(String partition,
																		ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndex)
			throws StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> statuses = lockedIndex.getCommitsForPartition(
				partition);
		for (int i = 0; i < statuses.size(); i++) {
			ExternalAnalysisShortStatusInfo status = statuses.getSecond(i);
			// Only upload entries that are already stored externally are collected. The status
			// check below filters again for the given partition.
			if (status.isUpload() && status.isStoredExternally()) {
				commits.add(statuses.getFirst(i));
			}
		}
		return commits;
	}

	private static List<CommitDescriptor> removePartitionFromStatuses(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndex,
																	  List<CommitDescriptor> commits,
																	  String partition) throws StorageException {
		List<CommitDescriptor> forgottenCommits = new ArrayList<>();
		List<ExternalAnalysisStatusInfo> statusesToRemove = new ArrayList<>();
		PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> statusesToUpdate = new PairList<>();

		for (ExternalAnalysisStatusInfo status : lockedIndex.getStatus(commits)) {
			// A commit without a status, with a status that is not stored externally, or without
			// this partition is skipped. Such commits are not reported as forgotten.
			if (status == null || !status.isStoredExternally() || !status.getPartitions().contains(partition)) {
				continue;
			}
			forgottenCommits.add(status.getCommit());
			// An entry with at most one partition is removed entirely. This avoids storing a
			// status that has no partitions left.
			if (status.getPartitions().size() <= 1) {
				// this partition is the only partition, so we can just remove the whole entry
				statusesToRemove.add(status);
			} else {
				// modify a copy, so the instance referenced by the index stays unchanged
				ExternalAnalysisStatusInfo remainingStatus = ExternalAnalysisStatusInfo.copy(status, () -> status);
				remainingStatus.removePartition(partition);
				// The update is paired with the old status and the new copy. The old status
				// identifies the entry to replace.
				statusesToUpdate.add(status, remainingStatus);
			}
		}

		// Removals and updates are applied together, after the loop. An exception thrown while
		// collecting them therefore changes nothing.
		lockedIndex.removeStatuses(statusesToRemove);
		lockedIndex.updateStatuses(statusesToUpdate);

		return forgottenCommits;
	}

	/**
	 * Finds pending sessions for the given partition that were uploaded before the given timestamp.
	 */
	private List<String> findPendingSessions(List<CommitDescriptor> commits, String partition,
											 long deletionTimestamp) throws StorageException {
		// Only sessions that have a target storage, belong to the same partition, and were
		// uploaded strictly before the deletion timestamp are counted. A session whose timestamp
		// equals the deletion time is kept.
		return sessionIndex.getSessionInfos(sessionIndex.getSessionIdsForCommits(commits))
				.stream().filter(session -> session.getTargetStorage().isPresent())
				.filter(session -> partition.equals(session.getPartition()))
				.filter(session -> session.getUploadTimestamp() < deletionTimestamp)
				.map(ExternalAnalysisSessionInfo::getSessionId).toList();
	}

}
