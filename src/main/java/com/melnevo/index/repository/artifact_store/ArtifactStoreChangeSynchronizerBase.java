package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for change synchronizer add-ons that work on repositories with external data.
 */
public abstract class ArtifactStoreChangeSynchronizerBase extends RepositoryChangeSynchronizerBase {

	/** The project's meta index, used to read the project configuration. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection()
			throws RepositoryException, StorageException {
		ArtifactStoreRepositoryConnectorBase<?, ?, ?> connector = getConnector();

		// Configuration is refreshed on every call, since this method creates a new connection
		// each time.
		connector.getRepositoryInfo().setProjectConfiguration(projectMetaIndex.getValue(ProjectConfiguration.class));

		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	protected abstract ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector();

	/**
	 * Never reschedules the synchronization if it is not exhausted.
	 */
	@Override
	protected boolean shouldReScheduleIfNotExhausted() {
		// Returning false means an unfinished synchronization waits for the next regular run
		// instead of being rescheduled.
		return false;
	}
}
