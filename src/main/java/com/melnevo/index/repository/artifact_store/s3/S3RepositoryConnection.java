/*
 * Adapts the shared artifact-store connection base to S3: the constructor hands every argument to
 * the base unchanged and adds a factory lambda that builds an S3ArtifactStore. A new connection is
 * built on each S3RepositoryConnector.initializeConnection call.
 */
package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBaseParameters;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import org.jspecify.annotations.Nullable;

/**
 * Connection to an S3 bucket; the store is built from the account and credentials process held in
 * the repository info.
 */
public class S3RepositoryConnection extends ArtifactStoreRepositoryConnectionBase<S3RepositoryInfo, S3ArtifactStore> {

	/**
	 * Protected, so instances come from this package or subclasses; a null
	 * changeRetrieverTriggerId is passed to the base as is.
	 */
	protected S3RepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			ArtifactStoreRepositoryConnectorBaseParameters artifactStoreRepositoryConnectorBaseParameters,
			S3RepositoryInfo repositoryInfo, IProfilingMonitor profilingMonitor,
			ReportMappingSupport reportMappingSupport, IParallelTaskExecutor parallelTaskExecutor,
			@Nullable TriggerId<? extends ArtifactStoreChangeRetrieverBase> changeRetrieverTriggerId)
			throws RepositoryException {
		// The lambda ignores its info argument and reads the account and credentials process from
		// the captured repositoryInfo; that credentials process stays null unless completeInfo ran
		// with the option on.
		super(connectorBaseParameterStep, artifactStoreRepositoryConnectorBaseParameters, repositoryInfo,
				profilingMonitor, reportMappingSupport,
				info -> S3ArtifactStore.createS3ArtifactStore(repositoryInfo.getExternalAccount(),
						repositoryInfo.getCredentialsProcess()),
				parallelTaskExecutor, changeRetrieverTriggerId);
	}

	@Override
	protected String getArtifactStoreType() {
		// Label for this artifact store type, used by the base class.
		return "S3";
	}
}
