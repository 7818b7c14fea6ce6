/*
 * Adapts the repository content updater to artifact store connectors supplied by subclasses.
 * Before a connection is created, the project configuration is loaded into the connector's
 * repository info; a storage failure there becomes a RepositoryException. For external-storage
 * repositories, a processed revision is registered only when the node's revision is a timestamp
 * string. A required step parameter chooses how deleted reports are treated.
 */
package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.resource.ReportPartitionOriginIndex;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Scans external data in repositories and uploads resources if available.
 */
public abstract class ArtifactStoreContentUpdaterBase<T extends ArtifactStoreRepositoryConnectorBase<?, ?, ?>>
		extends RepositoryContentUpdaterBase {

	@StepParameter(value = "Delete Partitions Without New Uploads", optional = false)
	private boolean deletePartitionsWithoutNewUploads;

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		try {
			getConnector().getRepositoryInfo()
					.setProjectConfiguration(projectMetaIndex.getValue(ProjectConfiguration.class));
		} catch (StorageException e) {
			// Wrapping lets a storage failure surface through the single exception type this
			// method declares.
			throw new RepositoryException("Unable to load project configuration.", e);
		}
		return getConnector().createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return getConnector().getBaseParameters().getConnectionIdentifier();
	}

	/**
	 * For external storage repositories, the processed revision is only registered if the revision of the scheduling
	 * node equals its original timestamp. Otherwise, nothing is registered.
	 */
	@Override
	protected void registerProcessedRevision(ICommitTreeNode schedulingCommitTreeNode) throws StorageException {
		// Example: revision "1700" with original timestamp 1700 is registered, while "1700" with
		// 1650, or "abc", is skipped. Repositories that are not external storage always register.
		if (getConnector().getRepositoryInfo().isExternalStorage() && !isTimestampRevision(schedulingCommitTreeNode))
			return;

		super.registerProcessedRevision(schedulingCommitTreeNode);
	}

	private static boolean isTimestampRevision(ICommitTreeNode schedulingCommitTreeNode) {
		try {
			return (Long.parseLong(schedulingCommitTreeNode.getRevision().getRevision())
					== schedulingCommitTreeNode.getOriginalTimestamp());
		} catch (NumberFormatException e) {
			// A revision that is not a number cannot be a timestamp revision, so the node is
			// treated as not matching.
			return false;
		}
	}

	protected abstract T getConnector();

	@Override
	protected ReportPartitionOriginIndex.EReportDeletionBehavior determineReportDeletionBehavior() {
		// True removes all deleted reports; false keeps deletions in partitions that had no
		// additions or changes.
		if (deletePartitionsWithoutNewUploads) {
			return ReportPartitionOriginIndex.EReportDeletionBehavior.REMOVE_ALL_DELETED_REPORTS;
		}

		return ReportPartitionOriginIndex.EReportDeletionBehavior.IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES;
	}
}
