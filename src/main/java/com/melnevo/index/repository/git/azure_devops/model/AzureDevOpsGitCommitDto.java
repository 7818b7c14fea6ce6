/*
 * Holds one commit read from JSON by Jackson: its commit ID and an optional committer whose record
 * carries the commit date.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/** One commit. */
public class AzureDevOpsGitCommitDto {
    @JsonProperty
    private String commitId;

    /**
     * Stays null when the JSON has no committer.
     */
    @JsonProperty
    private @Nullable AzureDevOpsGitUserDateDto committer;

    public String getCommitId() {
        return commitId;
    }

    public @Nullable AzureDevOpsGitUserDateDto getCommitter() {
        return committer;
    }
}
