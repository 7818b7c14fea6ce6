/*
 * Clears stored external analysis results for the commits queued in the deletion index of one
 * project. execute reads the queued commits and opens the status, import session, report archive
 * and upload indexes of the same project storage system. deleteInternalData then deletes those
 * commits' data from each of those indexes. Only after that are the commits dropped from the
 * deletion queue, and a change synchronizer for external analysis uploads is scheduled.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeSynchronizer;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Deletes external analysis results for a set of given commits.
 */
@NullMarked
public class DeleteExternalAnalysisResultsTrigger extends PrivilegedTriggerBase {

	/** Executes the trigger. */
	@Override
	public void execute() throws StorageException, IOException {
		// The commits to handle come from the deletion index, so a job tied to a commit is
		// rejected.
		CCSMAssert.isTrue(jobDescriptor.getSchedulingCommit() == null, "Must not be scheduled with commit");
		InternalProjectId internalProjectId = jobDescriptor.getInternalProjectId();
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalProjectId);
		ExternalAnalysisDeletionIndex externalAnalysisDeletionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		Set<CommitDescriptor> commits =
				externalAnalysisDeletionIndex.getCommits();
		// Nothing is queued, so no index is opened and no synchronizer is scheduled.
		if (commits.isEmpty()) {
			return;
		}
		ExternalAnalysisStatusIndex statusIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisReportArchiveIndex archiveIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisReportArchiveIndex.class, null);
		ExternalAnalysisUploadIndex uploadIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisUploadIndex.class, null);
		deleteInternalData(commits, statusIndex, sessionIndex, archiveIndex, uploadIndex);
		// The queue is cleared only after all deletions have returned, so if one throws, the
		// commits stay queued for a later run.
		externalAnalysisDeletionIndex.removeCommits(commits);
		// The synchronizer is keyed by the connector id of the external analysis upload type.
		ISchedulerCommunicator.getInstance().scheduleChangeSynchronizer(indexLayer, internalProjectId,
				TriggerId.ofChangeSynchronizer(ExternalUploadChangeSynchronizer.class, EExternalUploadType.EXTERNAL_ANALYSIS.getConnectorId()),
				SchedulingReason.of("Scheduled due to deleted external analysis uploads"));
	}

	private static void deleteInternalData(Set<CommitDescriptor> commits, ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisReportArchiveIndex archiveIndex, ExternalAnalysisUploadIndex uploadIndex) throws StorageException {
		deleteFromExternalAnalysisUploads(commits, uploadIndex);
		// The set is copied into a list because the session and status lookups take a List.
		deleteCommitStatusInfo(new ArrayList<>(commits), statusIndex, sessionIndex);
		archiveIndex.removeEntriesForCommits(commits);
	}

	/**
	 * Sessions are looked up and deleted before the statuses are removed.
	 */
	private static void deleteCommitStatusInfo(List<CommitDescriptor> commits, ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// first delete all result sessions
		Set<String> sessionIds = sessionIndex.getSessionIdsForCommits(commits);
		sessionIndex.deleteSessions(sessionIds);
		// then delete the statuses
		statusIndex.runWithLock(lockedIndex -> {
			// The lookup runs on the locked index, and commits that have no status give null
			// entries, which are dropped before removal.
			List<ExternalAnalysisStatusInfo> statusInfos = CollectionUtils.filterNullEntries(lockedIndex.getStatus(commits));
			lockedIndex.removeStatuses(statusInfos);
		});
	}

	private static void deleteFromExternalAnalysisUploads(Set<CommitDescriptor> commits, ExternalAnalysisUploadIndex uploadIndex) throws StorageException {
		uploadIndex.removeCommits(commits);
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

}
