/*
 * Carries an existing issue with Tga information plus the user objects resolved for its assignee
 * and author, both of which may be null. The extra users are serialized under fixed JSON property
 * names, and the type is marked for export to TypeScript.
 */
package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.user.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Similar to {@link org.solmerio.engine.service.shared.data.UserResolvedIssue}. An instance of {@link MelnevoIssueWithTgaInfo} with extra properties
 * {@link #resolvedAuthor} and {@link #resolvedAssignee}.
 */
@ExportToTypeScript
public class UserResolvedMelnevoIssueWithTgaInfo extends MelnevoIssueWithTgaInfo {
    private static final long serialVersionUID = 1L;
    /**
     * Null when no user was resolved for the assignee.
     */
    @JsonProperty("resolvedAssignee")
    private final @Nullable User resolvedAssignee;

    /**
     * Null when no user was resolved for the author.
     */
    @JsonProperty("resolvedAuthor")
    private final @Nullable User resolvedAuthor;

    public UserResolvedMelnevoIssueWithTgaInfo(MelnevoIssueWithTgaInfo issue, @Nullable User resolvedAssignee,
                                                 @Nullable User resolvedAuthor) {
        // Copies the given issue together with its own Tga summary, so the wrapper carries the
        // same data as the issue it was built from.
        super(issue, issue.getTgaSummary());
        this.resolvedAssignee = resolvedAssignee;
        this.resolvedAuthor = resolvedAuthor;
    }
}
