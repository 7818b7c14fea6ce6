package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * AzureDevOps API object representing a dated commit done by a user.
 */
public record AzureDevOpsGitUserDateDto(
		@JsonProperty
		String date
) {
}
