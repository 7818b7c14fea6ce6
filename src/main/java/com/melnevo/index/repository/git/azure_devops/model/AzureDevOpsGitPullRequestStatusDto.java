package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * AzureDevOps API object representing the status of a pull request. This corresponds to the status shown, when
 * expanding the green checkmark ("all checks passed") in a pull request.
 */
public class AzureDevOpsGitPullRequestStatusDto {

    /**
     * These constants give the state values this code writes; the state field itself accepts any
     * string.
     */
    public static final String SUCCEEDED = "succeeded";

    public static final String FAILED = "failed";

    @JsonProperty
    private final String state;

    @JsonProperty
    private final String description;

    @JsonProperty
    private final AzureDevOpsGitStatusContextDto context;

    @JsonProperty
    private final String targetUrl;

    @JsonProperty
    private final int iterationId;

    /**
     * Every field is final and set only here, so the status object is immutable once built.
     */
    @JsonCreator
    public AzureDevOpsGitPullRequestStatusDto(
            @JsonProperty String state,
            @JsonProperty String description,
            @JsonProperty AzureDevOpsGitStatusContextDto context,
            @JsonProperty String targetUrl,
            @JsonProperty int iterationId
    ) {
        this.state = state;
        this.description = description;
        this.targetUrl = targetUrl;
        this.context = context;
        this.iterationId = iterationId;
    }

    /**
     * Only the state is exposed; the other fields exist only for serialization.
     */
    public String getState() {
        return state;
    }
}
