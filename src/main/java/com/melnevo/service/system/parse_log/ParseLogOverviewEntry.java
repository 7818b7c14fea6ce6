package com.melnevo.service.system.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Entry for the listing of overall numbers of logs per project.
 */
public class ParseLogOverviewEntry {

	/** Human name of the project. */
	@JsonProperty
	private final String projectName;

	/** ID of the project. */
	@JsonProperty
	private final PublicProjectId projectId;

	/** Number of parse log entries for this project. */
	@JsonProperty
	private final int numberOfEntries;

	/** Creates a new entry. */
	public ParseLogOverviewEntry(String projectName, PublicProjectId projectId, int numberOfEntries) {
		// Fields are serialized to JSON through @JsonProperty, so renaming them changes the
		// response format.
		this.projectName = projectName;
		this.projectId = projectId;
		this.numberOfEntries = numberOfEntries;
	}

}
