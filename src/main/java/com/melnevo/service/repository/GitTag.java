package com.melnevo.service.repository;

import org.solmerio.engine.index.shared.PublicProjectId;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A tag (or other user-requested ref) of a Git repository connected to a project.
 *
 * @param refName             the full name of the ref, e.g. "refs/tags/v1.0"
 * @param displayName         the name shown to users, e.g. "v1.0"
 * @param projectName         the name of the project
 * @param projectId           the id of the project
 * @param connectorIdentifier the identifier of the connector of the repository
 */
public record GitTag(@JsonProperty("refName") String refName, @JsonProperty("displayName") String displayName,
		@JsonProperty("projectName") String projectName, @JsonProperty("projectId") PublicProjectId projectId,
		@JsonProperty("connectorIdentifier") String connectorIdentifier) {
}
