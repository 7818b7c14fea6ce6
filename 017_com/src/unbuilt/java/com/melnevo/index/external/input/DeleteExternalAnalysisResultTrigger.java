/*
 * Deletes the external analysis results uploaded for the job's scheduling commit. execute first
 * checks whether that commit's upload is already integrated, looking in the branch history at the
 * commit timestamp and, on the default branch, also in the unbranched history. If it is not
 * integrated, only the stored status and import session entries for it are removed. Otherwise the
 * test coverage delta entry is removed, the upload commit is deleted through an upload index
 * modifier backed by a temporary on-disk store factory, and the modifier may then schedule a
 * rollback.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StoreFactory;

/**
 * Trigger for external analysis result delete jobs.
 */
public class DeleteExternalAnalysisResultTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		CommitDescriptor deleteCommit = jobDescriptor.getSchedulingCommit();

		SchemaAwareStorageSystem projectStorageSystem = storageLayer
				.openProjectStorageSystem(jobDescriptor.getProjectName());

		// An unintegrated upload has left no mark in the result index, so only its status and
		// import session bookkeeping is removed, and the method returns early.
		if (!uploadForCommitIsIntegrated(deleteCommit, projectStorageSystem)) {
			ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
					.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
			ExternalAnalysisImportSessionIndex importSessionIndex = projectStorageSystem
					.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
			ExternalAnalysisStatusIndexUtils.deleteStoredUnintegratedUploadCommit(
					deleteCommit, statusIndex, importSessionIndex);
			return;
		}

		getLogger().warn("Explicit removal of external analysis results scheduled by user for commit " + deleteCommit);

		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer);

		File tempDir;
		try {
			// The IOException is wrapped because execute may only throw StorageException; the
			// temporary directory lives under the working directory and backs the store factory
			// passed to the deletion.
			tempDir = StoreFactory.createTemporaryStorageDirectory(workingDirectory, "__delete");
		} catch (IOException e) {
			throw new StorageException(e);
		}
		StoreFactory.runWithTemporaryOnDiskStoreFactory(
				(storeFactory) -> deleteIntegratedUploadCommit(deleteCommit, storeFactory), tempDir);
	}

	private void deleteIntegratedUploadCommit(CommitDescriptor deleteCommit, StoreFactory storeFactory)
			throws StorageException {
		IStorageSystem storageSystem = storageLayer.openStorageSystem(jobDescriptor.getProjectName());
		// The modifier works on the raw storage system, while the coverage delta index below is
		// opened through a schema-aware wrapper over that same storage system.
		ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> uploadIndexModifier = new ExternalUploadIndexModifier<>(
				storageSystem, storageLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()),
				storeFactory, "external-analysis-results", ExternalAnalysisResultIndex.class);

		try (SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(storageSystem,
				storageLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()))) {
			TestCoverageDeltaIndex deltaIndex = projectStorageSystem.openProjectIndex(TestCoverageDeltaIndex.class,
					null);
			// The delta entry is removed before the commit's existence is checked, so it is
			// removed even when deleteExistingCommit reports no such commit.
			deltaIndex.removeEntry(deleteCommit);

			boolean existingCommit = uploadIndexModifier.deleteExistingCommit(deleteCommit);
			// A false result means no upload existed for this commit; returning here also skips
			// rollback scheduling.
			if (!existingCommit) {
				getLogger().error("Attempted to delete non-existing commit " + deleteCommit);
				return;
			}
		}

		// Called only after the try block has closed the schema-aware storage system, and only
		// when a commit was actually deleted.
		uploadIndexModifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), storageLayer);
	}

	private boolean uploadForCommitIsIntegrated(CommitDescriptor deleteCommit,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		ExternalAnalysisResultIndex resultIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readTimestamp(deleteCommit.getBranchName(), deleteCommit.getTimestamp()));
		// The commit info visible at the delete commit's timestamp counts as integrated only if it
		// names exactly the delete commit.
		ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
		if (commitsMatch(deleteCommit, commitInfo)) {
			return true;
		}

		// On the default branch, the results may also lie in the unbranched history at the same
		// timestamp.
		if (deleteCommit.getBranchName().equals(getDefaultBranchName())) {
			resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class,
					HistoryAccessOption.readTimestampUnbranched(deleteCommit.getTimestamp()));
			commitInfo = resultIndex.getCommitInfo();
			if (commitsMatch(deleteCommit, commitInfo)) {
				return true;
			}
		}

		return false;
	}

	private static boolean commitsMatch(CommitDescriptor deleteCommit, ExternalAnalysisCommitInfo commitInfo) {
		// A missing commit info, meaning no results are visible at that point, never matches.
		return commitInfo != null && Objects.equals(deleteCommit, commitInfo.getCommit());
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// The job rewrites stored results, so it requests the prioritized, fully isolated
		// concurrency mode.
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
