/*
 * Returns, per repository connector of a project, the URL templates for links to commits and to
 * commits inside merge requests. The project configuration is loaded to list the connectors, and
 * the project's meta index is opened once. For each git-based connector other than ABAP_GIT, both
 * templates are read from that index. A connector whose templates cannot be read is logged and
 * left out, so the response may cover fewer connectors than are configured.
 */
package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;

/**
 * Service to get the {@link ProjectPlatformLinks} for a project
 */
@Path("api/projects/{project}/linktemplates")
public class ProjectPlatformLinkService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * @return A map were the key is a connector ID and the value is the
	 * templates for commits and commits in MRs for the connector.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Operation(
			summary = "Get link templates",
			tags = "Connectors",
			description = "Returns link templates for external CCP links, grouped by connector identifier."
	)
	public Map<String, ProjectPlatformLinks> getLinkTemplates(
			@Parameter(description = "The project for whose connectors to list link templates.", required = true)
			@PathParam("project") PublicProjectId projectId) throws StorageException, ProjectConfigurationException {
		// A missing configuration means the project id is unknown, and it is reported as a 400 Bad
		// Request rather than as an empty map.
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId, getIndexLayer());
		if (projectConfiguration == null) {
			throw new BadRequestException("Could not find a project for id: " + projectId);
		}

		// The meta index is opened once and reused for every connector in the loop.
		CommitResolvingStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(projectId);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		// Keyed by connector identifier; if two connectors share an identifier, the later one in
		// configuration order overwrites the earlier.
		Map<String, ProjectPlatformLinks> result = new HashMap<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			// Unknown type names become null through orElse, and the null check below skips them.
			ERepositoryConnector connectorType = ERepositoryConnector.findByReadableName(connector.getType()).orElse(null);
			// Make exception for ABAP connectors
			if (connectorType != null && connectorType.isGitBased()
					&& connectorType != ERepositoryConnector.ABAP_GIT) {
				// Failures are caught per connector, so one connector without templates does not
				// fail the whole response.
				try {
					result.put(connector.getIdentifier(),
							getProjectPlatformLinks(connector.getIdentifier(), projectMetaIndex));
				} catch (ProjectConfigurationException | StorageException e) {
					// The failed connector gets no entry in the result, and the loop continues
					// with the next one.
					LOGGER.log(Level.ERROR, "Could not read ProjectPlatformLinks from MetaIndex", e);
				}
			}
		}
		return result;
	}

	/**
	 * Reads both link templates for one connector from the meta index and pairs them. A result is
	 * built only when both are present; otherwise a ProjectConfigurationException is thrown, which
	 * getLinkTemplates catches and logs. Example: a commit template with no merge-request template
	 * yields the exception, not a half-filled object.
	 */
	private static ProjectPlatformLinks getProjectPlatformLinks(String connectorIdentifier,
			MetaIndex projectMetaIndex) throws ProjectConfigurationException, StorageException {
		Optional<String> commitLink = projectMetaIndex.getExternalLinkTemplateForCommit(connectorIdentifier);
		Optional<String> commitInMergeRequestLink = projectMetaIndex.getExternalLinkTemplateForCommitInMergeRequest(
				connectorIdentifier);
		if (commitLink.isPresent() && commitInMergeRequestLink.isPresent()) {
			return new ProjectPlatformLinks(commitLink.get(), commitInMergeRequestLink.get());
		}
		throw new ProjectConfigurationException(
				"Could not find external link templates for connector " + connectorIdentifier);
	}
}
