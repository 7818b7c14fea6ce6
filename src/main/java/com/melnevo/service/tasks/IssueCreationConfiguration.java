package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Configuration for issue creation used in issue creation dialogs to determine, whether the user should be able to create
 * issues or not.
 *
 * @param isEnabled if this is false, we don't allow the user to create issues for this project
 * @param issueTrackerName The selected issue tracker.
 */
public record IssueCreationConfiguration(@JsonProperty boolean isEnabled, @JsonProperty @Nullable String issueTrackerName) {
}
