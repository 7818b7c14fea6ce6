/*
 * Records a processing step for each given commit in the status index, creating a status where
 * none exists yet. markUploadsAs works under the status index lock: it reads the current statuses,
 * builds fresh ones for commits without a status (seeded from upload-index commit info, fetched in
 * batches), copies the existing ones, then adds or refreshes a step on every new status. It writes
 * everything back as old/new pairs in one call. A null old value marks a freshly created status,
 * and the pairs are ordered with new statuses first, then copies, not in input commit order.
 */
package com.melnevo.index.external.update;

import com.google.common.collect.Lists;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Updates statuses in the {@link ExternalAnalysisStatusIndex}.
 */
@NullMarked
public class ExternalAnalysisStatusUpdater {

	private final ExternalAnalysisStatusIndex statusIndex;
	private final ExternalAnalysisUploadIndex externalAnalysisUploadIndex;

	/** Constructor used by {@link ExternalAnalysisUploadsChangeRetriever} */
	public ExternalAnalysisStatusUpdater(ExternalAnalysisStatusIndex statusIndex,
			ExternalAnalysisUploadIndex externalAnalysisUploadIndex) {
		this.statusIndex = statusIndex;
		this.externalAnalysisUploadIndex = externalAnalysisUploadIndex;
	}

	/** Marks the given commits with the given {@link EExternalAnalysisProcessingStatus} and messages. */
	public void markUploadsAs(
			EExternalAnalysisProcessingStatus processingStatus,
			List<? extends CommitDescriptor> commits,
			List<String> statusMessages) throws StorageException {
		// The read, the build and the write all run inside one locked section, so no other update
		// can change a status between getStatus and updateStatuses.
		statusIndex.runWithLock(statusIndexAccess -> {
			PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses =
					new PairList<>();
			// The result is read as aligned index by index with commits, with null where a commit
			// has no status yet.
			List<@Nullable ExternalAnalysisStatusInfo> oldStatuses = statusIndexAccess.getStatus(commits);

			addNewStatusesWithoutExistingOldStatuses(commits, oldStatuses, oldAndNewStatuses);

			copyExistingOldStatusesToNewStatuses(oldStatuses, oldAndNewStatuses);

			// Steps are added only to the new instances, so the first element of each pair still
			// holds the status as it was read.
			oldAndNewStatuses.getSecondList()
					.forEach(externalAnalysisStatusInfo -> updateNewStatus(processingStatus, statusMessages,
							externalAnalysisStatusInfo));

			statusIndexAccess.updateStatuses(oldAndNewStatuses);
		});
	}

	/**
	 * Changes the new status: Either adds a new processing step or replaces the most recent one if it has the same
	 * status and messages.
	 */
	private static void updateNewStatus(EExternalAnalysisProcessingStatus processingStatus, List<String> statusMessages,
			ExternalAnalysisStatusInfo statusInfo) {
		UnmodifiableList<ExternalAnalysisProcessingStepInfo> oldProcessingSteps = statusInfo.getProcessingSteps();
		ExternalAnalysisProcessingStepInfo mostRecentStep = CollectionUtils.getLast(oldProcessingSteps);
		// Example: if the last step is QUEUED with no messages, another QUEUED call with an empty
		// list only refreshes that step's timestamp, while a SKIPPED call appends a new step. The
		// message lists are compared with List.equals, so order matters, and a status with no
		// previous step always gets a new one.
		if (mostRecentStep != null && statusMessages.equals(mostRecentStep.getMessages()) &&
				processingStatus == mostRecentStep.getStatus()) {
			// if the most recent step already contains the same messages, replace it (updating the timestamp),
			// this avoids uselessly growing step arrays
			statusInfo.replaceMostRecentStep(mostRecentStep.copyWithUpdatedTimestamp());
			return;
		}
		ExternalAnalysisProcessingStepInfo newStepInfo =
				new ExternalAnalysisProcessingStepInfo(processingStatus, true);
		newStepInfo.addMessages(statusMessages);
		statusInfo.addProcessingStep(newStepInfo);
	}

	private void addNewStatusesWithoutExistingOldStatuses(
			List<? extends CommitDescriptor> commits,
			List<@Nullable ExternalAnalysisStatusInfo> oldStatuses,
			PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses)
			throws StorageException {
		// Only commits whose old status was null reach the upload index lookup; each resulting
		// status is paired with a null old value.
		List<ExternalAnalysisStatusInfo> newStatusWithoutOldStates = markUploadsWithoutOldState(
				getCommitsWithoutExistingStatus(commits, oldStatuses));
		newStatusWithoutOldStates.forEach(newStatus -> oldAndNewStatuses.add(null, newStatus));
	}

	private static void copyExistingOldStatusesToNewStatuses(List<@Nullable ExternalAnalysisStatusInfo> oldStatuses,
			PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses) {
		for (ExternalAnalysisStatusInfo existingOldStatus : CollectionUtils.filter(oldStatuses, Objects::nonNull)) {
			ExternalAnalysisStatusInfo newStatus =
					ExternalAnalysisStatusInfo.copy(existingOldStatus, () -> CCSMAssert.fail("Should not happen"));
			oldAndNewStatuses.add(existingOldStatus, newStatus);
		}
	}

	private static List<CommitDescriptor> getCommitsWithoutExistingStatus(
			List<? extends CommitDescriptor> commits,
			List<@Nullable ExternalAnalysisStatusInfo> oldStatuses) {
		List<CommitDescriptor> commitsWithoutExistingStatus = new ArrayList<>();
		// The loop runs over oldStatuses and uses the same index into commits, so both lists must
		// have the same length and order.
		for (int i = 0; i < oldStatuses.size(); i++) {
			if (oldStatuses.get(i) == null) {
				commitsWithoutExistingStatus.add(commits.get(i));
			}
		}
		return commitsWithoutExistingStatus;
	}

	/** Tries to find existing commit infos of the given commits in the upload index. */
	private List<ExternalAnalysisStatusInfo> markUploadsWithoutOldState(List<CommitDescriptor> commits)
			throws StorageException {

		List<ExternalAnalysisStatusInfo> newStatuses = new ArrayList<>(commits.size());

		// The batch size comes from the retriever, so 2500 commits are looked up in three calls of
		// 1000, 1000 and 500.
		for (List<CommitDescriptor> batch : Lists.partition(commits, ExternalAnalysisUploadsChangeRetriever.COMMIT_INFO_BATCH_SIZE)) {
			List<@Nullable ExternalAnalysisCommitInfo> commitInfos = externalAnalysisUploadIndex.getCommitInfos(batch);
			for (int i = 0; i < batch.size(); i++) {
				CommitDescriptor commit = batch.get(i);
				// The commit infos are taken to be aligned with the batch, with null for a commit
				// the upload index doesn't know.
				ExternalAnalysisCommitInfo commitInfo = commitInfos.get(i);
				if (commitInfo == null) {
					// Without commit info, the status gets timestamp 0 and no partition metadata.
					newStatuses.add(new ExternalAnalysisStatusInfo(commit, true, 0, false));
				} else {
					ExternalAnalysisStatusInfo newStatus = new ExternalAnalysisStatusInfo(commit, true,
							commitInfo.getUploadTimestamp(), false);
					// The same upload timestamp feeds both the status and the partition entry,
					// together with the upload's message.
					newStatus.putPartitionMetadata(commitInfo.getPartition(), commitInfo.getUploadTimestamp(),
							commitInfo.getMessage());
					newStatuses.add(newStatus);
				}
			}
		}

		return newStatuses;
	}
}
