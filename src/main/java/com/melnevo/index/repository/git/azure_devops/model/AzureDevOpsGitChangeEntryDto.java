package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An entry of the list of changed/deleted/added entries for a commit range. */
public class AzureDevOpsGitChangeEntryDto {
    /**
     * Jackson fills this field from the JSON key "item", while the getter exposes it as the change
     * item.
     */
    @JsonProperty
    private AzureDevOpsGitChangeItemDto item;

    @JsonProperty
    private String changeType;

    public AzureDevOpsGitChangeItemDto getChangeItem() {
        return item;
    }

    /**
     * The change type is kept as the raw string from the API, so no set of values is enforced
     * here.
     */
    public String getChangeType() {
        return changeType;
    }
}
