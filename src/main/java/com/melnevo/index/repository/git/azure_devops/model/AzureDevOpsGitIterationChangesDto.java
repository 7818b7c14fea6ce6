package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Info about changes between iteration-steps and based or target. */
public class AzureDevOpsGitIterationChangesDto {
    @JsonProperty
    private List<AzureDevOpsGitChangeEntryDto> changeEntries;

    /**
     * This returns whatever Jackson set, which may be null when the response lacks the list.
     */
    public List<AzureDevOpsGitChangeEntryDto> getChangeEntries() {
        return changeEntries;
    }
}
