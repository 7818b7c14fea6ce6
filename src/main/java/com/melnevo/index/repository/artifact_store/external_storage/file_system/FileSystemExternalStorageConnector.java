/*
 * Builds file-system external storage connections from one repository info object that is
 * annotated as a step parameter object and created empty at construction. Each call to
 * initializeConnection hands that object, together with the base and artifact-store parameters, to
 * a new connection, and the external account is read from the same object.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.accounts.ExternalAccount;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import java.util.function.Supplier;

/** An external storage repository connector for a File System. */
public class FileSystemExternalStorageConnector extends
		ArtifactStoreRepositoryConnectorBase<FileSystemExternalStorageRepositoryInfo, FileSystemExternalStorageClient, FileSystemExternalStorageConnection> {

	/** Information about the repository. */
	@StepParameterObject
	private final FileSystemExternalStorageRepositoryInfo repositoryInfo =
			new FileSystemExternalStorageRepositoryInfo();

	/** Standard constructor. */
	public FileSystemExternalStorageConnector(ReportMappingSupport reportMappingSupport,
											  Supplier<TriggerId<?>> triggerIdSupplier) {
		super(reportMappingSupport, triggerIdSupplier);
	}

	@Override
	public ExternalAccount getExternalAccount() throws RepositoryException {
		// The account is not stored in the connector; it is taken from the repository info on
		// every call.
		return repositoryInfo.getExternalAccount();
	}

	@Override
	protected FileSystemExternalStorageConnection initializeConnection(IProfilingMonitor monitor,
																	   IParallelTaskExecutor parallelTaskExecutor)
			throws RepositoryException {
		// A fresh connection is built on each call, passing along the report mapping support from
		// the constructor and the change retriever's trigger id.
		return new FileSystemExternalStorageConnection(
				getBaseParameters(),
				getArtifactStoreBaseParameters(),
				repositoryInfo,
				monitor,
				reportMappingSupport,
				parallelTaskExecutor,
				getChangeRetrieverTriggerId()
		);
	}

	@Override
	protected FileSystemExternalStorageRepositoryInfo getRepositoryInfo() {
		// Returns the same instance that initializeConnection passes to the connection, not a
		// copy.
		return repositoryInfo;
	}
}
