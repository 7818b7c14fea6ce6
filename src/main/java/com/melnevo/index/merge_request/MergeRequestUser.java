/*
 * Immutable, JSON-mapped and Java-serializable record of a merge request participant's email,
 * username and display name, marked as an index value; the no-argument constructor sets all three
 * to empty strings.
 */
package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

@IndexValueClass
@NullMarked
/** DTO for MR users. */
public record MergeRequestUser(
        @JsonProperty String email,
        @JsonProperty String username,
        @JsonProperty String displayName) implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonCreator
    public MergeRequestUser {
    }

    public MergeRequestUser() {
        this("", "", "");
    }
}
