package com.melnevo.service.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Git repository linked to the Melnevo server.
 */
public class GitHubRepository {
	/** The owner of the repository. */
	@JsonProperty("owner")
	private String owner;

	/** The name of the repository. */
	@JsonProperty("name")
	private String name;

	/** Flag whether the repository is private. */
	@JsonProperty("isPrivate")
	private boolean isPrivate;

	/** The repository description if the description needs to be set. */
	@JsonProperty("description")
	private @Nullable String description;

	/** If the repository to be linked to the server is being analyzed. */
	@JsonProperty("isAnalyzed")
	private boolean isAnalyzed;

	/** Creates a GitHub repository from the GitHub result. */
	public static GitHubRepository from(InstallationRepository result) {
		// The isAnalyzed field stays false here; callers set it separately via setAnalyzed.
		GitHubRepository gitHubRepository = new GitHubRepository();
		gitHubRepository.isPrivate = result.isPrivateRepository();
		gitHubRepository.name = result.getName();
		gitHubRepository.owner = result.getOwner();
		gitHubRepository.description = result.getDescription();
		return gitHubRepository;
	}

	/**
	 * A new identifier is built on every call from the current owner and name.
	 */
	public GitHubRepositoryIdentifier getGitHubRepositoryIdentifier() {
		return new GitHubRepositoryIdentifier(owner, name);
	}

	public boolean getAnalyzed() {
		return isAnalyzed;
	}

	public void setAnalyzed(boolean analyzed) {
		this.isAnalyzed = analyzed;
	}
}
