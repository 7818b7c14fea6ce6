package com.melnevo.service.project;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.retrievers.FilesRetrieverFactory;
import com.melnevo.index.repository.retrievers.IFilesRetriever;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Allows fetching all the files of a specified VCS.
 */
@NullMarked
@Path("api/files-retriever")
public class FilesRetrieverService extends RepositoryPreviewServiceBase {

	/**
	 * Retrieves all the files of a specified VCS that exist on the default branch at HEAD and returns the list of their
	 * UNIX paths relative to the repository root.
	 *
	 * @return A list of file UNIX paths, relative to the repository root.
	 * @throws StorageException           In case problems occur while interacting with the index.
	 * @throws ServiceCallException       In case problems occur while retrieving the identifiers from the query service.
	 * @throws RepositoryException        In case problems occur while communicating with the VCS.
	 */
	@POST
	@Operation(summary = "Retrieves files from VCSs", description = "Returns list of all files for a given VCS connector"
			+ " existing on the default branch at HEAD.", responses = {
			@ApiResponse(responseCode = "400",
					description = "Indicates problems with user input or project configuration.") })
	@RequiresNoPermission
	public Collection<String> previewRepositoryFiles(@RequestBody ConnectorConfiguration connectorConfiguration,
			@Parameter(description = "The id of the project to which the connector configuration belongs")
			@QueryParam("projectId") PublicProjectId projectId) throws StorageException, RepositoryException,
			ServiceCallException {
		return previewValues(connectorConfiguration, projectId);
	}

	/**
	 * This is the hook called by previewValues. projectId may be null when the connector is
	 * previewed before any project exists.
	 */
	@Override
	protected Collection<String> retrieveValuesFromRepository(@Nullable PublicProjectId projectId,
			ConnectorConfiguration connectorConfiguration, SupplierWithException<ExternalAccount, StorageException> accountProvider)
			throws StorageException, RepositoryException, ProjectConfigurationException {
		// The retriever is built before the lock is taken. Any configuration or account errors
		// therefore surface without blocking other previews.
		IFilesRetriever filesRetriever = createFilesRetriever(projectId, accountProvider, connectorConfiguration);
		return retrieveFilesLocked(projectId, filesRetriever);
	}

	private IFilesRetriever createFilesRetriever(@Nullable PublicProjectId projectId, SupplierWithException<ExternalAccount, StorageException> accountProvider,
			ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, StorageException, RepositoryException {
		return new FilesRetrieverFactory(getIndexLayer())
				.getFilesRetriever(projectId, accountProvider, connectorConfiguration);
	}

	/**
	 * Fetching is serialized per project through a shared lock. This keeps concurrent previews
	 * from contending for the same repository state.
	 */
	private Collection<String> retrieveFilesLocked(@Nullable PublicProjectId projectId, IFilesRetriever filesRetriever)
			throws RepositoryException, ProjectConfigurationException {
		// A null project id maps to the empty-string key. All previews without a project therefore
		// share one lock.
		Lock repositoryLock = serviceInfo.getLockProvider()
				.obtainLock(Optional.ofNullable(projectId).map(ProjectIdBase::toString).orElse(""));

		// The lock is taken outside the try block. If lock() itself fails, unlock() is not called
		// on a lock that is not held.
		repositoryLock.lock();
		try {
			return filesRetriever.fetchFiles();
		}
		finally {
			repositoryLock.unlock();
		}
	}

}
