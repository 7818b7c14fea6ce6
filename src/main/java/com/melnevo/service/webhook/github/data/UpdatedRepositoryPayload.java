package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A repository added to or removed from an installation of the GitHub App.
 *
 * @param fullName the path "owner/repository"
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record UpdatedRepositoryPayload(@JsonProperty("full_name") String fullName) {
}
