package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * AzureDevOps API object representing a pull request comment thread. A thread can have one or more comments in it.
 */
public class AzureDevOpsGitPullRequestThreadDto {

    public static final String STATUS_FIXED = "fixed";
    public static final String STATUS_CLOSED = "closed";
    private static final String STATUS_ACTIVE = "active";

    /**
     * Any status outside this set, including null and "active", counts as not resolved.
     */
    private static final Set<String> RESOLVED_STATES = Set.of(
            STATUS_FIXED,
            STATUS_CLOSED,
            "byDesign",
            "wontFix"
    );

    @JsonProperty
    private int id;

    @JsonProperty
    private boolean isDeleted;

    @JsonProperty
    private AzureDevOpsGitThreadContextDto threadContext;

    @JsonProperty
    private List<AzureDevOpsGitThreadCommentDto> comments;

    /**
     * Status is the only final field, since every constructor must set it, even the status-only
     * one.
     */
    @JsonProperty
    private final String status;

    @JsonCreator
    public AzureDevOpsGitPullRequestThreadDto(
            @JsonProperty int id,
            @JsonProperty boolean isDeleted,
            @JsonProperty AzureDevOpsGitThreadContextDto threadContext,
            @JsonProperty List<AzureDevOpsGitThreadCommentDto> comments,
            @JsonProperty String status
    ) {
        this.id = id;
        this.isDeleted = isDeleted;
        this.threadContext = threadContext;
        this.comments = comments;
        this.status = status;
    }

    /** Creates a thread from a comment (positional/line comment). */
    public AzureDevOpsGitPullRequestThreadDto(String path, String comment,
                                              int startLine, int startColumn, int endLine, int endColumn) {
        this.threadContext = new AzureDevOpsGitThreadContextDto(path, startLine, startColumn, endLine, endColumn);
        this.comments = Collections.singletonList(new AzureDevOpsGitThreadCommentDto(comment));
        this.status = STATUS_ACTIVE;
    }

    /** Creates a thread from a comment and its context (file/line). */
    public AzureDevOpsGitPullRequestThreadDto(
            String comment,
            AzureDevOpsGitThreadContextDto context
    ) {
        this.comments = Collections.singletonList(new AzureDevOpsGitThreadCommentDto(comment));
        this.threadContext = context;
        this.status = STATUS_ACTIVE;
    }

    /** Creates a DTO where only the status is stored. */
    public AzureDevOpsGitPullRequestThreadDto(String status) {
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /** Returns true if the thread's status is one of the resolved states. */
    public boolean isResolved() {
        // Set.of rejects a null lookup with a NullPointerException, so a null status is checked
        // first and returns false.
        return status != null && RESOLVED_STATES.contains(status);
    }

    public AzureDevOpsGitThreadContextDto getThreadContext() {
        return threadContext;
    }

    public List<AzureDevOpsGitThreadCommentDto> getComments() {
        // Deleted comments are dropped here, but printThreadComments below still includes them.
        return CollectionUtils.filter(comments, comment -> !comment.isDeleted());
    }

    /** Concatenates all comments into a single string, one per line. */
    public String printThreadComments() {
        StringBuilder builder = new StringBuilder();
        // Every comment, deleted or not, ends with a newline, so two comments "a" and "b" give
        // "a\nb\n".
        comments.forEach(comment -> builder.append(comment.getContent()).append("\n"));
        return builder.toString();
    }
}
