package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Transfer object holding the information to post as description in a pull-request. */
public class AzureDevOpsGitPullRequestDescriptionDto {
    @JsonProperty
    public final String description;

    /**
     * Jackson binds the single constructor argument to the JSON "description" field.
     */
    @JsonCreator
    public AzureDevOpsGitPullRequestDescriptionDto(@JsonProperty String description) {
        this.description = description;
    }
}
