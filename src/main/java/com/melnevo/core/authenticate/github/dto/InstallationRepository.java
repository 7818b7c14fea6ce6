package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/** A repository accessible by a GitHub App installation. */
public class InstallationRepository {

	@JsonProperty("id")
	private long id;

	@JsonProperty("name")
	private String name = "";

	@JsonProperty("full_name")
	private String fullName = "";

	@JsonProperty("owner")
	private @Nullable Account owner;

	@JsonProperty("description")
	private @Nullable String description;

	@JsonProperty("private")
	private boolean privateRepository;

	@JsonProperty("default_branch")
	private @Nullable String defaultBranch;

	@JsonProperty("has_issues")
	private boolean hasIssues;

	/** Returns the id. */
	public long getId() {
		return id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the full name (owner/name). */
	public String getFullName() {
		return fullName;
	}

	/** Returns the login of the owner. */
	public String getOwner() {
		if (owner != null) {
			return owner.login;
		}
		int separator = fullName.indexOf('/');
		return separator < 0 ? "" : fullName.substring(0, separator);
	}

	/** Returns the description, if any. */
	public @Nullable String getDescription() {
		return description;
	}

	/** Whether the repository is private. */
	public boolean isPrivateRepository() {
		return privateRepository;
	}

	/** Returns the default branch, if known. */
	public @Nullable String getDefaultBranch() {
		return defaultBranch;
	}

	/** Whether the repository uses the GitHub issue tracker. */
	public boolean hasIssueTrackerEnabled() {
		return hasIssues;
	}
}
