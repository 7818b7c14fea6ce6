/*
 * Names the context of a pull request status by a name and a genre, both set once through the
 * Jackson creator and only written out as JSON, since no getter reads them back.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** AzureDevOps API object representing the context of a change status. */
public class AzureDevOpsGitStatusContextDto {

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String genre;

    @JsonCreator
    public AzureDevOpsGitStatusContextDto(
            @JsonProperty String name,
            @JsonProperty String genre
    ) {
        this.name = name;
        this.genre = genre;
    }
}
