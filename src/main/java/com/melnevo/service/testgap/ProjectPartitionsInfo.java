/*
 * Holds a project id paired with a list of partition names as a JSON value, with the id serialized
 * under the key project.
 */
package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;

public class ProjectPartitionsInfo {
	@JsonProperty("project")
	final public PublicProjectId projectId;
	@JsonProperty
	final public List<String> partitions;

	public ProjectPartitionsInfo(PublicProjectId projectId, List<String> partitions) {
		this.projectId = projectId;
		// The given list reference is stored as passed, not copied.
		this.partitions = partitions;
	}
}
