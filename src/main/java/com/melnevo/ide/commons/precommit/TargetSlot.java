package com.melnevo.ide.commons.precommit;

import java.net.URI;

/** The place pre-commit changes are uploaded to: a project on a server and the branch used for pre-commits. */
public record TargetSlot(URI serverUrl, String projectId, String preCommitBranch) {

	/** Returns the URL of the server. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns the public ID of the project. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the branch used for pre-commits. */
	public String getPreCommitBranch() {
		return preCommitBranch;
	}
}
