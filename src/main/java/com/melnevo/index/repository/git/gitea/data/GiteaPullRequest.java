/*
 * Jackson-mapped pull request, with head and base mapped to source and target branch info and user
 * mapped to the author. The assignees and requested_reviewers lists may be null, so callers read
 * them through the two getters, which put an empty list in place of null.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

public record GiteaPullRequest(@JsonProperty String body, @JsonProperty long number, @JsonProperty String title,
							   @JsonProperty String url, @JsonProperty String state, @JsonProperty boolean merged,
							   @JsonProperty("head") GiteaPRBranchInfo sourceBranchInfo,
							   @JsonProperty("base") GiteaPRBranchInfo targetBranchInfo,
							   @JsonProperty("created_at") String createdAt,
							   @JsonProperty("updated_at") String updatedAt,
							   @JsonProperty("user") GiteaUser author,
							   @JsonProperty @Nullable List<GiteaUser> assignees,
							   @JsonProperty("requested_reviewers") @Nullable List<GiteaUser> reviewers) {

	/**
	 * Marks the canonical constructor as the one Jackson uses to build the record from the JSON
	 * fields.
	 */
	@JsonCreator
	public GiteaPullRequest {
	}

	/**
	 * Returns the deserialized assignees, or the empty list from CollectionUtils when the field
	 * was null, so callers can loop without a null check.
	 */
	public List<GiteaUser> getAssignees() {
		return Optional.ofNullable(assignees).orElse(CollectionUtils.emptyList());
	}

	/**
	 * Same null-to-empty rule as getAssignees, applied to requested_reviewers.
	 */
	public List<GiteaUser> getReviewers() {
		return Optional.ofNullable(reviewers).orElse(CollectionUtils.emptyList());
	}
}
