/*
 * Answers a GET request for a project's connector identifiers. It loads the stored project
 * configuration, turns each configured connector into its descriptor and keeps the identifiers
 * whose descriptor is a Git repository connector descriptor. A project that cannot be found yields
 * a 404 rather than an empty list, and the result keeps the order in which connectors appear in
 * the configuration.
 */
package com.melnevo.service.project;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptorBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Webservice for Git connectors. */
@Path("api/projects/{project}/connectors/git")
public class GitConnectorsService extends ApiBase {

	/**
	 * Fetches all configured Git-based connector ids for a project.
	 */
	@GET
	@Path("connector-ids")
	@Operation(tags = "Project", summary = "Get connector ids of all Git-based connectors", description = "Returns all "
			+ "connector identifiers in a project that use Git.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getGitConnectorIds(@PathParam("project") PublicProjectId projectId)
			throws StorageException, ProjectConfigurationException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId,
				getIndexLayer());
		// A null configuration means the path id matched no project, so the request fails instead
		// of returning an empty list.
		if (projectConfiguration == null) {
			throw new NotFoundException("Project with id '" + projectId + "' was not found.");
		}

		// One context is built before the loop and shared by every connector load, so the external
		// account index is opened once per request.
		ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(
				getIndexLayer(), openGlobalIndex(ExternalAccountIndex.class));
		List<String> gitConnectorIds = new ArrayList<>();

		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			// A ProjectConfigurationException from any single connector aborts the whole request,
			// so no partial list is returned.
			ConnectorDescriptorBase descriptor = ConnectorUtils.loadConnector(connector, initializationContext,
					projectConfiguration.getInternalId());
			// Only the descriptor's type decides. For connectors A (Git), B (other) and C (Git),
			// the result is [A, C].
			if (descriptor instanceof GitRepositoryConnectorDescriptorBase) {
				gitConnectorIds.add(connector.getIdentifier());
			}
		}

		return gitConnectorIds;
	}

}
