/*
 * Jira project name and key, read from JSON by Jackson.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record JiraProject(@JsonProperty String name, @JsonProperty String key) {
}
