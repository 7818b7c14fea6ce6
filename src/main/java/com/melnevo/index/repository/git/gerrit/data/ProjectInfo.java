package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A project as returned by Gerrit's project list ({@code GET /projects/}).
 */
public class ProjectInfo {

	/** The URL-encoded project name. */
	@JsonProperty("id")
	private final String id;

	/** Constructor. */
	@JsonCreator
	public ProjectInfo(@JsonProperty("id") String id) {
		this.id = id;
	}

	/** Returns the URL-encoded project name. */
	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "ProjectInfo{id='" + id + "'}";
	}
}
