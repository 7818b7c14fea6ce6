package com.melnevo.ide.commons.findings;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/** Server, project and branch that one pre-commit request goes to. */
public record PreCommitUploadTarget(URI serverUrl, String projectId, @Nullable String branch) {

	/** Returns the URL of the server. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns the public ID of the project. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the branch the changes are based on, or null if it is not known. */
	public @Nullable String getBranch() {
		return branch;
	}
}
