package com.melnevo.ide.commons.model;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A file on a Melnevo server: the server, the project, the branch (if known) and the uniform path in the project.
 */
public final class RemoteResourceReference {

	/** The URL of the server. */
	private final URI serverUrl;

	/** The public ID of the project on the server. */
	private final String melnevoProject;

	/** The branch, or null if it is not known. */
	private final @Nullable String branch;

	/** The uniform path of the file in the project. */
	private final UniformPath uniformPath;

	/** Constructor. */
	public RemoteResourceReference(URI serverUrl, String melnevoProject, @Nullable String branch,
			UniformPath uniformPath) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.melnevoProject = Objects.requireNonNull(melnevoProject);
		this.branch = branch;
		this.uniformPath = Objects.requireNonNull(uniformPath);
	}

	/** Returns the URL of the server. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns the public ID of the project. */
	public String getMelnevoProject() {
		return melnevoProject;
	}

	/** Returns the branch, if known. */
	public Optional<String> getBranch() {
		return Optional.ofNullable(branch);
	}

	/** Returns the uniform path of the file in the project. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RemoteResourceReference that && serverUrl.equals(that.serverUrl)
				&& melnevoProject.equals(that.melnevoProject) && Objects.equals(branch, that.branch)
				&& uniformPath.equals(that.uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, melnevoProject, branch, uniformPath);
	}

	@Override
	public String toString() {
		return serverUrl + " " + melnevoProject + (branch == null ? "" : "@" + branch) + ":" + uniformPath;
	}
}
