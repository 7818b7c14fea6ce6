/*
 * Fetches, directly from a TFS server, which of the requested paths exist at a given revision in
 * one repository connector of a project. The single GET method reads the project configuration,
 * picks the connector named in the path, looks up the external account named in the connector's
 * Account option, opens an HTTP connection with those credentials and delegates the path check to
 * TfsRepositoryUtils. Nothing is cached, so each call contacts the server again.
 */
package com.melnevo.service.repository.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.tfs.TfsRepositoryUtils;
import com.melnevo.index.repository.tfs.client.IAzureDevOpsTfvcRestApi;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;

@Path("api/projects/{project}/tfs/{repository}/debug")
public class TfsDebugService extends ApiBase {

	/**
	 * Handed to every TfsHttpConnection created here, so connection logging appears under this
	 * class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get changes live from TFS server", description = "Fetches and returns the changes at a specific revision from the TFS server.", tags = {
			"Repositories"})
	public CaseInsensitiveStringSet getExistingPathsAtRevision(
			@PathParam("repository") String repositoryIdentifier, @QueryParam("paths") List<String> paths,
			@QueryParam("revision") String revision) throws StorageException, ServiceCallException {

		// The configuration is read for the project from serviceInfo, mapped to its internal ID
		// through the global project index.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(
				projectIndex.resolveToInternalId(serviceInfo.getInternalId()),
				getIndexLayer());
		CCSMAssert.isNotNull(projectConfiguration);
		ConnectorConfiguration tfsConnector = projectConfiguration.getConnectorByIdentifier(repositoryIdentifier);
		// Connectors of any other repository type are rejected with a ServiceCallException, so a
		// wrong identifier gives an error before any server call.
		if (!tfsConnector.isRepositoryType(ERepositoryConnector.TFS)) {
			throw new ServiceCallException("Could not find TFS connector for " + repositoryIdentifier);
		}

		// The Account option names the external account; a missing option fails with a
		// NullPointerException, an unknown account name with a ServiceCallException.
		ExternalAccount credentials = openGlobalIndex(ExternalAccountIndex.class)
				.getExternalAccount(Objects.requireNonNull(tfsConnector.getOptionValue("Account")))
				.orElseThrow(
						() -> new ServiceCallException("Invalid External Account for " + tfsConnector.getOptionValue(
								"Account")));
		// Uses the system default retry policy, so failed HTTP requests are retried as that policy
		// defines.
		TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials, HttpRequestRetryPolicy.SYSTEM_DEFAULT,
				LOGGER);
		IAzureDevOpsTfvcRestApi tfvcVersionControlRestClient = tfsHttpConnection.createAzureDevOpsTfvcRestClient();

		// The result is a case-insensitive set, so paths differing only in letter case count as
		// one entry.
		return TfsRepositoryUtils.getExistingPathsAtRevision(paths, tfvcVersionControlRestClient, revision);
	}

}
