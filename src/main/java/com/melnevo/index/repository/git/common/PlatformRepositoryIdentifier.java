package com.melnevo.index.repository.git.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NonNull;

/**
 * Identifies a repository on a platform (like GitHub, GitLab, etc), like "owner/repo".
 * In configurations, we store this as a concatenated string "owner/repo".
 */
public class PlatformRepositoryIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final @NonNull String owner;
	@JsonProperty
	private final @NonNull String repo;

	public PlatformRepositoryIdentifier(@NonNull String owner, @NonNull String repo) {
		this.owner = owner;
		this.repo = repo;
	}

	/** Creates an instance from the given repository path. */
	public static PlatformRepositoryIdentifier fromRepositoryPath(String repositoryPath) {
		// Unlike splitRepositoryPath, exactly one slash is required, so "a/b/c" is rejected.
		String[] parts = repositoryPath.split("/");
		// Trailing empty parts are dropped by split, so "a/" gives one part and fails this check.
		CCSMAssert.isTrue(parts.length == 2, () -> "Invalid repository path '" + repositoryPath + "': not in the form '[^/]+/[^/]+'.");
		return new PlatformRepositoryIdentifier(parts[0], parts[1]);
	}

	/**
	 * Creates an instance from the given repository path, throwing an exception created by the given factory if the
	 * path is invalid.
	 */
	public static <X extends Exception> PlatformRepositoryIdentifier fromRepositoryPath(String repositoryPath,
																						Function<String, X> exceptionFactory) throws X {
		String[] parts = repositoryPath.split("/");
		if (parts.length != 2) {
			throw exceptionFactory.apply(
					"Invalid repository path '" + repositoryPath + "': Expected path cannot be empty and must contain exactly one slash.");
		}
		return new PlatformRepositoryIdentifier(parts[0], parts[1]);
	}

	/** Creates an instance from the repository on which the given merge request was created. */
	public static <X extends Exception> PlatformRepositoryIdentifier fromMergeRequest(
			MergeRequestIdentifier mergeRequestIdentifier, Function<String, X> exceptionFactory) throws X{
		return fromRepositoryPath(mergeRequestIdentifier.repositoryPath(), exceptionFactory);
	}

	/** Returns the repository path, like "owner/repo". */
	public String asRepositoryPath() {
		return owner + "/" + repo;
	}

	/** Returns the repository path in lowercase, like "owner/repo". */
	public String asNormalizedRepositoryPath() {
		// Case-insensitive form used for equality and hashing.
		return owner.toLowerCase() + "/" + repo.toLowerCase();
	}

	public @NonNull String getOwner() {
		return owner;
	}

	public @NonNull String getRepo() {
		return repo;
	}

	@Override
	public String toString() {
		return asRepositoryPath();
	}

	@Override
	public boolean equals(Object o) {
		// "Owner/Repo" and "owner/repo" are equal, while toString keeps the original casing.
		if (o instanceof PlatformRepositoryIdentifier that) {
			return this.asNormalizedRepositoryPath().equals(that.asNormalizedRepositoryPath());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same normalized path as equals so equal instances share a hash.
		return Objects.hash(asNormalizedRepositoryPath());
	}
}
