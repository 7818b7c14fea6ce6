/*
 * Builds a connection to a file-system artifact store by giving its base class a client factory
 * instead of a ready client. The factory checks the base path against the server's allowed
 * connector directories before it creates a client. Errors from reading server options are
 * rethrown as ProjectConfigurationException. getArtifactStoreType supplies a fixed label for the
 * store kind.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBaseParameters;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.nio.file.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * The connection to a File System.
 */
public class FileSystemExternalStorageConnection extends ArtifactStoreRepositoryConnectionBase<FileSystemExternalStorageRepositoryInfo, FileSystemExternalStorageClient> {

	public FileSystemExternalStorageConnection(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			ArtifactStoreRepositoryConnectorBaseParameters artifactStoreRepositoryConnectorBaseParameters,
			FileSystemExternalStorageRepositoryInfo repositoryInfo,
			IProfilingMonitor profilingMonitor,
			ReportMappingSupport reportMappingSupport,
			IParallelTaskExecutor parallelTaskExecutor,
			@Nullable TriggerId<? extends ArtifactStoreChangeRetrieverBase> changeRetrieverTriggerId
	) throws RepositoryException {
		// A static method reference is used as the factory, so building a client needs no state
		// from this connection, only the repository info it receives.
		super(connectorBaseParameterStep, artifactStoreRepositoryConnectorBaseParameters, repositoryInfo, profilingMonitor,
				reportMappingSupport, FileSystemExternalStorageConnection::createClient, parallelTaskExecutor,
				changeRetrieverTriggerId);
	}

	/**
	 * Used as the client factory, so every client the connection creates first passes the access
	 * check.
	 */
	private static FileSystemExternalStorageClient createClient(FileSystemExternalStorageRepositoryInfo repositoryInfo) throws ProjectConfigurationException {
		// Ensure path is accessible.
		validatePathAccess(repositoryInfo);

		// This line is reached only if validatePathAccess returns without throwing. The client
		// gets the raw base path string, not the parsed Path.
		return new FileSystemExternalStorageClient(repositoryInfo.getBasePath());
	}

	private static void validatePathAccess(FileSystemExternalStorageRepositoryInfo repositoryInfo) throws ProjectConfigurationException {
		try {
			// Reading the server options may fail with StorageException, which is reported as a
			// configuration error.
			ServerOptionIndex serverOptionIndex = repositoryInfo.getServerOptionIndex();
			// The string base path is turned into a Path here because validateConnectorAccess
			// takes a Path.
			Path basePathAsPath = FileSystemExternalStorageClient.parsePath(repositoryInfo.getBasePath());
			// Checked again at connection time because the server's allowed paths may have changed
			// since the connector was configured.
			FileSystemAccessOption.getOption(serverOptionIndex).validateConnectorAccess(basePathAsPath);
		} catch (StorageException e) {
			// Only StorageException is converted. Any other exception from the parse or the access
			// check propagates unchanged.
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	protected String getArtifactStoreType() {
		// This is a fixed label for this artifact store kind, and it does not depend on the
		// configured base path.
		return "File system";
	}
}
