package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Info about the number of iterations. */
public class AzureDevOpsGitPullRequestIterationsDto {
    @JsonProperty
    private int count;

    /**
     * Defaults to 0 when the response does not carry a count.
     */
    public int getCount() {
        return count;
    }
}
