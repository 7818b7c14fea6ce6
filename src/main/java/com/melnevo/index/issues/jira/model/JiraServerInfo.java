package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.jira.synchronization.EJiraInstanceType;

import org.jspecify.annotations.Nullable;

/**
 * Model class to parse server information returned by the Jira REST API.
 */
public record JiraServerInfo(@JsonProperty @Nullable String deploymentType) {
    /**
     * The deployment type may be absent. Mapping null or unknown types is left to
     * EJiraInstanceType.fromType.
     */
    public EJiraInstanceType getDeploymentType() {
        return EJiraInstanceType.fromType(deploymentType);
    }
}
