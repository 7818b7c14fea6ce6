package com.melnevo.service.github;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;

import jakarta.ws.rs.QueryParam;

/** Identifies a GitHub repository by its owner (user or organization) and name, as in "owner/name". */
public class GitHubRepositoryIdentifier {

	@QueryParam("owner")
	private String owner;

	@QueryParam("repository")
	private String name;

	/** Constructor for the creation from request parameters. */
	public GitHubRepositoryIdentifier() {
		// fields are set from the request
	}

	/** Constructor. */
	public GitHubRepositoryIdentifier(String owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	/** Parses a repository path of the form "owner/name"; returns empty for other paths. */
	public static Optional<GitHubRepositoryIdentifier> fromRepositoryPath(String repositoryPath) {
		String[] parts = repositoryPath.split("/");
		if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new GitHubRepositoryIdentifier(parts[0], parts[1]));
	}

	/** Returns the owner. */
	public String getOwner() {
		return owner;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the id of the Melnevo project of the repository (characters not allowed in ids are replaced). */
	public PublicProjectId buildProjectId() {
		return new PublicProjectId(PublicProjectId.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX
				.matcher(owner + "-" + name).replaceAll("_"));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GitHubRepositoryIdentifier other && Objects.equals(owner, other.owner)
				&& Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(owner, name);
	}

	/** Returns "owner/name". */
	@Override
	public String toString() {
		return owner + "/" + name;
	}
}
