/*
 * Holds one comment of a pull request thread: Jackson fills all four fields through the annotated
 * creator, while the content-only constructor builds a new comment to post.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** AzureDevOps API object representing a single comment within a pull request comment thread. */
public class AzureDevOpsGitThreadCommentDto {

    @JsonProperty
    private final String content;

    @JsonProperty
    private int id;

    @JsonProperty
    private int parentCommentId;

    @JsonProperty
    private boolean isDeleted;

    @JsonCreator
    public AzureDevOpsGitThreadCommentDto(
            @JsonProperty String content,
            @JsonProperty int id,
            @JsonProperty int parentCommentId,
            @JsonProperty boolean isDeleted
    ) {
        this.content = content;
        this.id = id;
        this.parentCommentId = parentCommentId;
        this.isDeleted = isDeleted;
    }

    /**
     * Leaves id and parentCommentId at 0 and isDeleted false, so a comment built this way carries
     * only its content.
     */
    public AzureDevOpsGitThreadCommentDto(String content) {this.content = content;}

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public int getParentCommentId() {
        return parentCommentId;
    }

    /**
     * The thread DTO's getComments drops every comment for which this returns true.
     */
    public boolean isDeleted() {
        return isDeleted;
    }
}
