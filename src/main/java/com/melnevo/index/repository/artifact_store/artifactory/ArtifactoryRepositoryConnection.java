/*
 * Opens an Artifactory repository connection on top of the generic artifact store connection. The
 * base class receives a factory that turns repository info into a SimpleArtifactoryClient, along
 * with the shared repository info and the executors. Before it builds a client, the factory fills
 * in a default context path.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBaseParameters;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

public class ArtifactoryRepositoryConnection
		extends ArtifactStoreRepositoryConnectionBase<ArtifactoryRepositoryInfo, SimpleArtifactoryClient> {

	private static final Logger LOGGER = LogManager.getLogger();

	public ArtifactoryRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			ArtifactStoreRepositoryConnectorBaseParameters artifactStoreRepositoryConnectorBaseParameters,
			ArtifactoryRepositoryInfo repositoryInfo, IProfilingMonitor profilingMonitor,
			ReportMappingSupport reportMappingSupport, IParallelTaskExecutor parallelTaskExecutor,
			@Nullable TriggerId<? extends ArtifactStoreChangeRetrieverBase> changeRetrieverTriggerId)
			throws RepositoryException {
		// Passes a factory instead of a client; the factory captures profilingMonitor so that
		// every client it creates reports to that monitor.
		super(connectorBaseParameterStep, artifactStoreRepositoryConnectorBaseParameters, repositoryInfo, profilingMonitor,
				reportMappingSupport, info -> createArtifactoryClient(info, profilingMonitor), parallelTaskExecutor,
				changeRetrieverTriggerId);
	}

	private static SimpleArtifactoryClient createArtifactoryClient(ArtifactoryRepositoryInfo repositoryInfo, IProfilingMonitor profilingMonitor) {
		// The default is written into the repository info itself, so the value persists on that
		// shared object and later readers also see "artifactory".
		if (repositoryInfo.getPublicContextPath() == null) {
			// Use the default context path if none is configured
			repositoryInfo.setPublicContextPath("artifactory");
		}
		return new SimpleArtifactoryClient(repositoryInfo.getExternalAccount(), repositoryInfo.getPublicContextPath(),
				LOGGER, profilingMonitor);
	}

	/**
	 * Label for Artifactory that this class supplies to the base class.
	 */
	@Override
	protected String getArtifactStoreType() {
		return "Artifactory";
	}

}
