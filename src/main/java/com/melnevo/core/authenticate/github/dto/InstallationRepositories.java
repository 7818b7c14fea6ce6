package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** The repositories accessible by a GitHub App installation (one page of the API or all collected pages). */
public class InstallationRepositories {

	@JsonProperty("total_count")
	private int totalCount;

	@JsonProperty("repositories")
	private List<InstallationRepository> repositories = new ArrayList<>();

	/** Returns the repositories. */
	public List<InstallationRepository> getRepositories() {
		return repositories;
	}

	/** Returns the total number of accessible repositories as reported by the API. */
	public int getTotalCount() {
		return totalCount;
	}

	/** Adds repositories (e.g. those of further pages). */
	public void addAll(Collection<InstallationRepository> additionalRepositories) {
		repositories.addAll(additionalRepositories);
	}

	/** Returns the repository with the full name (owner/name, compared case-insensitively), if accessible. */
	public Optional<InstallationRepository> getRepositoryByFullName(String fullName) {
		return repositories.stream().filter(repository -> repository.getFullName().equalsIgnoreCase(fullName))
				.findFirst();
	}
}
