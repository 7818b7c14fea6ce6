/*
 * Shared base for repository connectors that read reports from the artifact store, tying together
 * the repository info type T, the client type S and the connection type C. createConnection first
 * completes the repository info from the external account, the path suffix and the external
 * account index. Storage or configuration failures at that point become a RepositoryException.
 * Only after that does it hand off to initializeConnection, which subclasses implement along with
 * getRepositoryInfo.
 */
package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;

import java.util.function.Supplier;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Base class for all repository connectors of connectors that consume reports from the Melnevo artifact store.
 */
public abstract class ArtifactStoreRepositoryConnectorBase<T extends ArtifactStoreRepositoryInfoBase, S extends SimpleArtifactStoreClientBase<T>, C extends ArtifactStoreRepositoryConnectionBase<T, S>> extends AccountBasedRepositoryConnectorBase<C> {

	protected final ReportMappingSupport reportMappingSupport;
	/**
	 * Evaluated anew on every getChangeRetrieverTriggerId call rather than once at construction.
	 */
	private final Supplier<TriggerId<?>> triggerId;

	/**
	 * Returned by getArtifactStoreBaseParameters, so subclasses read these settings from this
	 * single instance.
	 */
	@StepParameterObject
	private final ArtifactStoreRepositoryConnectorBaseParameters artifactStoreParameters = new ArtifactStoreRepositoryConnectorBaseParameters();

	protected ArtifactStoreRepositoryConnectorBase(ReportMappingSupport reportMappingSupport,
												   Supplier<TriggerId<?>> triggerId) {
		this.reportMappingSupport = reportMappingSupport;
		this.triggerId = triggerId;
	}

	protected ArtifactStoreRepositoryConnectorBaseParameters getArtifactStoreBaseParameters() {
		return this.artifactStoreParameters;
	}

	/**
	 * Returns the trigger retyped for ArtifactStoreChangeRetrieverBase only when its step class is
	 * that class or a subclass of it; any other step class yields null.
	 */
	protected @Nullable TriggerId<? extends ArtifactStoreChangeRetrieverBase> getChangeRetrieverTriggerId() {
		TriggerId<?> triggerId = this.triggerId.get();
		if (ArtifactStoreChangeRetrieverBase.class.isAssignableFrom(triggerId.getStepClass())) {
			return triggerId.as(ArtifactStoreChangeRetrieverBase.class);
		}
		return null;
	}

	@Override
	public C createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable, IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		try {
			// Completing the info comes first, so it is finished before initializeConnection sets
			// up the connection.
			getRepositoryInfo().completeInfo(getExternalAccount(), getBaseParameters().getPathSuffix(),
					externalAccountIndex);
		} catch (StorageException | ProjectConfigurationException e) {
			// Either checked failure is wrapped, and initializeConnection is then not reached.
			throw new RepositoryException(e);
		}
		return initializeConnection(profilingMonitor, parallelTaskExecutor);
	}

	/**
	 * Called by createConnection only after the repository info was completed successfully.
	 */
	protected abstract C initializeConnection(IProfilingMonitor profilingMonitor, IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException;

	protected abstract T getRepositoryInfo();
}
