package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The repository an event of a GitHub webhook refers to, with only the fields Melnevo needs.
 *
 * @param fullName the path "owner/repository"
 * @param cloneUrl the HTTPS URL to clone the repository
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RepositoryPayload(@JsonProperty("full_name") String fullName, @JsonProperty("clone_url") String cloneUrl) {
}
