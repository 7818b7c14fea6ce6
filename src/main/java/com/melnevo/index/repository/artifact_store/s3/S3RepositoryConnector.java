/*
 * Builds the S3 connection for an indexing step from one S3RepositoryInfo that this connector
 * owns. initializeConnection passes that instance, along with the base and artifact-store
 * parameters from the superclass, the profiling monitor, the task executor and the
 * change-retriever trigger id, into a new S3RepositoryConnection.
 */
package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import java.util.function.Supplier;

public class S3RepositoryConnector
		extends ArtifactStoreRepositoryConnectorBase<S3RepositoryInfo, S3ArtifactStore, S3RepositoryConnection> {

	/**
	 * The same instance is handed to every connection and returned by getRepositoryInfo, so values
	 * bound into it are what the connection sees.
	 */
	@StepParameterObject
	private final S3RepositoryInfo repositoryInfo = new S3RepositoryInfo();

	public S3RepositoryConnector(ReportMappingSupport reportMappingSupport, Supplier<TriggerId<?>> triggerId) {
		super(reportMappingSupport, triggerId);
	}

	@Override
	protected S3RepositoryConnection initializeConnection(IProfilingMonitor profilingMonitor,
			IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// A new connection is built on every call, and nothing here caches it.
		return new S3RepositoryConnection(getBaseParameters(), getArtifactStoreBaseParameters(), repositoryInfo,
				profilingMonitor, reportMappingSupport, parallelTaskExecutor, getChangeRetrieverTriggerId());
	}

	@Override
	protected S3RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}
}
