/*
 * Exposes a POST endpoint that returns commit messages of one branch for a given connector
 * configuration, without requiring any permission. The endpoint stores the branch name in an
 * instance field and then calls the inherited previewValues. The override
 * retrieveValuesFromRepository reads that field, so the field must be set before the override
 * runs. The fetch itself runs under a lock obtained by project id, which a finally block releases
 * even when fetching throws.
 */
package com.melnevo.service.project;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.retrievers.CommitMessagesRetrieverFactory;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Retrieves commit messages from vcs */
@NullMarked
@Path("api/commit-messages-retriever")
public class CommitMessagesRetrieverService extends RepositoryPreviewServiceBase {

	/**
	 * Carries the branch from the endpoint to retrieveValuesFromRepository, whose signature has no
	 * branch parameter; it stays null until the endpoint has run once.
	 */
	private @Nullable String branchName;

	@POST
	@Operation(summary = "Retrieves commit messages from VCSs", description = "Returns latest commit messages for" +
			" a given branch for a given VCS" + " connector.", responses = {@ApiResponse(responseCode = "400",
			description = "Indicates problems " + "with user input or project configuration.")})
	@RequiresNoPermission
	public Collection<String> previewRepositoryCommitMessages(@RequestBody ConnectorConfiguration connectorConfiguration,
															  @Parameter(description = "The name of the branch to fetch the commits" + " from") @QueryParam("branchName") String branchName,
															  @Parameter(description = "The id of the project to which the connector configuration belongs") @QueryParam("projectId") PublicProjectId projectId)
			throws StorageException, RepositoryException, ServiceCallException {
		// Set before previewValues so that the retrieval step can read it.
		this.branchName = branchName;
		return previewValues(connectorConfiguration, projectId);
	}

	@Override
	protected Collection<String> retrieveValuesFromRepository(@Nullable PublicProjectId projectId,
															  ConnectorConfiguration connectorConfiguration,
															  SupplierWithException<ExternalAccount, StorageException> accountProvider)
			throws StorageException, RepositoryException, ProjectConfigurationException, ServiceCallException {
		ICommitMessagesRetriever commitMessagesRetriever =
				CommitMessagesRetrieverFactory.getCommitMessagesRetriever(connectorConfiguration,
						getGlobalStorageSystem(), accountProvider);
		// The lock is requested by the project id's string form, so requests naming the same
		// project ask the provider for the same key.
		Lock repositoryLock = serviceInfo.getLockProvider().obtainLock(Optional.ofNullable(projectId)
				.map(ProjectIdBase::toString).orElse(""));
		// lock() sits outside the try so that unlock runs only once the lock is actually held.
		repositoryLock.lock();
		try {
			return commitMessagesRetriever.fetchCommitMessages(Objects.requireNonNull(branchName));
		} finally {
			repositoryLock.unlock();
		}
	}
}
