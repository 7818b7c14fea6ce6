package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * AzureDevOps API object representing the context of a change, i.e., which file and lines were annotated. Only the
 * right file positions are represented.
 */
public class AzureDevOpsGitThreadContextDto {

    /**
     * Only positions on the right-hand file are modelled; no left-side fields exist.
     */
    @JsonProperty
    private final String filePath;

    @JsonProperty
    private final AzureDevOpsGitFilePositionDto rightFileStart;

    @JsonProperty
    private final AzureDevOpsGitFilePositionDto rightFileEnd;

    @JsonCreator
    public AzureDevOpsGitThreadContextDto(
            @JsonProperty String filePath,
            @JsonProperty AzureDevOpsGitFilePositionDto rightFileStart,
            @JsonProperty AzureDevOpsGitFilePositionDto rightFileEnd
    ) {
        this.filePath = filePath;
        this.rightFileStart = rightFileStart;
        this.rightFileEnd = rightFileEnd;
    }

    /**
     * The start and end point of the relevant range of lines.
     */
    public AzureDevOpsGitThreadContextDto(String path, int startLine, int startColumn, int endLine, int endColumn) {
        // Prepends a slash to the repository-relative path, so "src/A.java" becomes "/src/A.java";
        // a path that already starts with a slash gets two.
        this.filePath = "/" + path;
        // Line and column values are passed through unchanged, with no range check.
        this.rightFileStart = new AzureDevOpsGitFilePositionDto(startLine, startColumn);
        this.rightFileEnd = new AzureDevOpsGitFilePositionDto(endLine, endColumn);
    }
}
