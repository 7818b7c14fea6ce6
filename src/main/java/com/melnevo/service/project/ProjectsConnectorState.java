/*
 * Carries a map from public project id to connector status as a JSON payload. Jackson builds it
 * through the annotated constructor, which wraps the map as unmodifiable, and serializes the
 * annotated field directly.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.project.ProjectConnectorStatus;

import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Represents a model of project connector states. */
public class ProjectsConnectorState {

	@JsonProperty
	private final Map<PublicProjectId, ProjectConnectorStatus.EConnectorStatus> connectorStatuses;

	@JsonCreator
	public ProjectsConnectorState(
			@JsonProperty Map<PublicProjectId, ProjectConnectorStatus.EConnectorStatus> connectorStatuses) {
		this.connectorStatuses = CollectionUtils.asUnmodifiable(connectorStatuses);
	}

}
