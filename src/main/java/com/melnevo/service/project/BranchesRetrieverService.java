/*
 * Exposes a POST endpoint that lists the branches a given connector configuration would see,
 * without requiring any permission. The endpoint hands the configuration and project id to the
 * inherited previewValues. retrieveValuesFromRepository is the override that does the fetch: it
 * resolves the connector type, obtains a branch retriever for it from the factory and returns the
 * fetched branch names in sorted order. Unknown connector types, and connectors for which the
 * factory has no branch retriever, surface as bad requests.
 */
package com.melnevo.service.project;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.retrievers.BranchesRetrieverFactory;
import com.melnevo.index.repository.retrievers.IBranchRetriever;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Retrieves branches from vcs */
@NullMarked
@Path("api/branches-retriever")
public class BranchesRetrieverService extends RepositoryPreviewServiceBase {

	/**
	 * Retrieves all branches from the version control tool for a given {@link ERepositoryConnector}
	 */
	@POST
	@Operation(summary = "Retrieves branches from VCSs", description = "Returns set of all branches for a given VCS" + " " +
			"connector.", responses = {@ApiResponse(responseCode = "400", description = "Indicates problems " +
			"with user input or project configuration.")})
	@RequiresNoPermission
	public Collection<String> previewRepositoryBranches(@RequestBody ConnectorConfiguration connectorConfiguration,
														@Parameter(description = "The id of the project to which the" + " connector " +
																"configuration belongs") @QueryParam("projectId") PublicProjectId projectId)
			throws StorageException, RepositoryException, ServiceCallException {
		// The configuration comes from the request body and the project id from the query string;
		// both are passed on unchanged.
		return previewValues(connectorConfiguration, projectId);
	}

	@Override
	protected SortedSet<String> retrieveValuesFromRepository(@Nullable PublicProjectId projectId,
															 ConnectorConfiguration connectorConfiguration,
															 SupplierWithException<ExternalAccount, StorageException> accountProvider)
			throws StorageException,
			ProjectConfigurationException, RepositoryException {
		// A configuration whose raw type does not map to a known connector is rejected as an HTTP
		// 400 carrying the raw type in the message, before any repository access.
		ERepositoryConnector repositoryConnector = connectorConfiguration.getRepositoryType().orElseThrow(
				() -> new BadRequestException("Unsupported connector: " + connectorConfiguration.getRawType()));
		// The factory returns an empty Optional when it has no branch retriever for the connector,
		// which likewise becomes a 400; the global storage system and the account provider are
		// passed through to it.
		IBranchRetriever branchRetriever =
				BranchesRetrieverFactory.getBranchRetriever(connectorConfiguration, repositoryConnector,
								getGlobalStorageSystem(), accountProvider)
						.orElseThrow(() ->
								new BadRequestException(
										"Unsupported Version Control System: " + connectorConfiguration.getRawType()));

		// Copying into a TreeSet sorts branch names in natural string order and drops duplicates,
		// e.g. [main, dev, main] becomes [dev, main].
		return new TreeSet<>(branchRetriever.fetchBranches());
	}


}
