package com.melnevo.ide.commons.client;

import java.io.Serial;

/** Signals that the server does not know the project. */
public class ProjectNotFoundException extends ApiExceptionBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The public ID of the project. */
	private final String projectId;

	/** Constructor. */
	public ProjectNotFoundException(String projectId) {
		super("Project not found: " + projectId);
		this.projectId = projectId;
	}

	/** Returns the public ID of the project. */
	public String getProjectId() {
		return projectId;
	}
}
