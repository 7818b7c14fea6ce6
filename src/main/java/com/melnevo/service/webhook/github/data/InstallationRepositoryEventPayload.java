/*
 * Holds an installation_repository webhook payload as Jackson binds it, reading the added and
 * removed repositories from the repositories_added and repositories_removed keys, and offers two
 * helpers that turn each of those arrays into a list of repository full names.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.Installation;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Payload that is included in installation_repository webhook events.
 */
public record InstallationRepositoryEventPayload(
		@JsonProperty
		String action,
		@JsonProperty
		Installation installation,
		@JsonProperty("repositories_added")
		UpdatedRepositoryPayload[] addedRepositories,
		@JsonProperty("repositories_removed")
		UpdatedRepositoryPayload[] removedRepositories
) {

	/**
	 * Maps the added array through fullName; the removed-repositories helper below works the same
	 * way on its own array.
	 */
	public List<String> getAddedRepositoriesFullNames() {
		return CollectionUtils.map(addedRepositories, UpdatedRepositoryPayload::fullName);
	}

	public List<String> getRemovedRepositoriesFullNames() {
		return CollectionUtils.map(removedRepositories, UpdatedRepositoryPayload::fullName);
	}
}
