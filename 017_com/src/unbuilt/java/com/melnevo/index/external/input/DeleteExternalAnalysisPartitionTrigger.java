/*
 * Deletes every external-analysis upload commit whose partition equals the job parameter. execute
 * creates a temporary directory under the working directory and runs deleteCommitsInPartition with
 * an on-disk store factory rooted there. When that finishes, it removes the partition's stored,
 * not yet integrated uploads from the status and import-session indexes. deleteCommitsInPartition
 * loads all commit infos from the upload index and keeps the commits in the partition. It then
 * drops their test-coverage delta entries, deletes them from the upload index and finally lets the
 * modifier schedule a rollback when one is needed.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Trigger for partition delete jobs.
 */
public class DeleteExternalAnalysisPartitionTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		// The job parameter carries the partition name; it is the receiver of equals in the filter
		// below.
		String partition = jobDescriptor.getParameter();

		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer);

		File tempDir;
		try {
			tempDir = StoreFactory.createTemporaryStorageDirectory(workingDirectory, "__delete");
		} catch (IOException e) {
			// Wrapped so that execute only declares StorageException.
			throw new StorageException(e);
		}
		// All deletion of integrated commits happens inside this temporary store factory, and only
		// after it returns are the unintegrated uploads cleaned up.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(
				(storeFactory) -> deleteCommitsInPartition(storeFactory, partition), tempDir);

		SchemaAwareStorageSystem projectStorageSystem = storageLayer
				.openProjectStorageSystem(jobDescriptor.getProjectName());
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex importSessionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisStatusIndexUtils.deleteStoredUnintegratedUploadCommits(
				partition, statusIndex, importSessionIndex);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Uses the same priority, fully isolated concurrency as the single-commit delete trigger.
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	private void deleteCommitsInPartition(StoreFactory storeFactory, String partition) throws StorageException {
		IStorageSystem storageSystem = storageLayer.openStorageSystem(jobDescriptor.getProjectName());
		ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> uploadIndexModifier = new ExternalUploadIndexModifier<>(
				storageSystem, storageLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()),
				storeFactory, "external-analysis-results", ExternalAnalysisResultIndex.class);

		List<ExternalAnalysisCommitInfo> commitInfos = ExternalUploadIndexBase
				.loadCommitInfos(uploadIndexModifier.getInputResultStore());
		// Commit infos with a null partition never match because equals is called on the
		// parameter. The HashSet collapses a commit listed in several infos into one entry.
		Set<CommitDescriptor> commitsToDelete = new HashSet<>(CollectionUtils.filterAndMap(commitInfos,
				commitInfo -> partition.equals(commitInfo.getPartition()), CommitAssociatedObjectBase::getCommit));

		// The schema-aware view is closed by try-with-resources once the delta entries are gone,
		// before the upload index is changed.
		try (SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(storageSystem,
				storageLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()))) {
			TestCoverageDeltaIndex deltaIndex = projectStorageSystem.openProjectIndex(TestCoverageDeltaIndex.class,
					null);
			for (CommitDescriptor descriptor : commitsToDelete) {
				deltaIndex.removeEntry(descriptor);
			}
		}

		// Deleting from the upload index comes after the delta entries, so both are gone before a
		// rollback is scheduled.
		uploadIndexModifier.deleteCommits(commitsToDelete);

		uploadIndexModifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), storageLayer);
	}
}
