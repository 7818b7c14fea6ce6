/*
 * References one identity read from JSON, such as a reviewer; id is expected, while displayName
 * and uniqueName may be null.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * AzureDevOps API object referencing an identity, e.g. a pull request reviewer.
 */
public record AzureDevOpsIdentityRefDto(
		@JsonProperty
		String id,
		@JsonProperty
		@Nullable
		String displayName,
		@JsonProperty
		@Nullable
		String uniqueName
) {
	/**
	 * Turns a null display name into an empty string; the record's own displayName() accessor
	 * still returns null.
	 */
	public String getDisplayName() {
		return Optional.ofNullable(displayName).orElse("");
	}

	public String getUniqueName() {
		return Optional.ofNullable(uniqueName).orElse("");
	}
}
