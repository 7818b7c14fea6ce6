package com.melnevo.service.ide;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import org.solmerio.engine.index.shared.PublicProjectId;

/** Maps a path in the file system to a public project id and an inner path in that project. */
public class ProjectMapping {

	/** The full path in the file system */
	@JsonProperty
	public final String fullFilePath;

	/** The public project id */
	@JsonProperty
	public final String projectId;

	/** The inner path in the project that corresponds to the starting point in the file system. */
	@JsonProperty
	public final String from;

	/** The path in the root of the project that corresponds to the starting point in the file system. */
	@JsonProperty
	public final String to;

	/**
	 * Default used when no mapping exists: empty paths and "." as project ID.
	 */
	public ProjectMapping() {
		this("", ".", "", "");
	}

	/**
	 * Stores the project ID by its string form.
	 */
	public ProjectMapping(String fullFilePath, PublicProjectId project, String from, String to) {
		this(fullFilePath, project.toString(), from, to);
	}

	public ProjectMapping(String fullFilePath, String project, String from, String to) {
		this.fullFilePath = fullFilePath;
		this.projectId = project;
		this.from = from;
		this.to = to;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
