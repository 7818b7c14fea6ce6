/*
 * Holds the pull request fields read from GitHub JSON by Jackson, with each component bound to its
 * JSON key through the accessor annotations, such as html_url, user and requested_reviewers.
 * Assignees and reviewers may be missing from the JSON, so their raw accessors can return null,
 * while getAssignees and getReviewers substitute an empty list. Java serialization of the record
 * also requires the nested ref and user values to be serializable.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.GitHubUser;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** DTO for all fields we need of a GitHub pull request. */
@IndexValueClass
public record GitHubPullRequest(@JsonProperty int number, @JsonProperty String state, @JsonProperty String title,
								@JsonProperty boolean merged, @JsonProperty("html_url") String htmlUrl,
								@JsonProperty("created_at") String createdAt,
								@JsonProperty("updated_at") String updatedAt, @JsonProperty GitHubPullRequestRef base,
								@JsonProperty GitHubPullRequestRef head, @JsonProperty("user") GitHubUser author,
								@JsonProperty @Nullable List<GitHubUser> assignees,
								@JsonProperty("requested_reviewers") @Nullable List<GitHubUser> reviewers) implements
		Serializable {
	/**
	 * Lets callers iterate without a null check, while assignees() still returns the raw value,
	 * which may be null.
	 */
	public List<GitHubUser> getAssignees() {
		return Optional.ofNullable(assignees).orElse(CollectionUtils.emptyList());
	}

	/**
	 * Same fallback for requested reviewers: a missing list becomes an empty one.
	 */
	public List<GitHubUser> getReviewers() {
		return Optional.ofNullable(reviewers).orElse(CollectionUtils.emptyList());
	}

	@Override
	@JsonProperty
	public int number() {
		return number;
	}

	@Override
	@JsonProperty
	public String state() {
		return state;
	}

	@Override
	@JsonProperty
	public String title() {
		return title;
	}

	@Override
	@JsonProperty
	public boolean merged() {
		return merged;
	}

	@Override
	@JsonProperty("html_url")
	public String htmlUrl() {
		return htmlUrl;
	}

	@Override
	@JsonProperty("created_at")
	public String createdAt() {
		return createdAt;
	}

	@Override
	@JsonProperty("updated_at")
	public String updatedAt() {
		return updatedAt;
	}

	@Override
	@JsonProperty
	public GitHubPullRequestRef base() {
		return base;
	}

	@Override
	@JsonProperty
	public GitHubPullRequestRef head() {
		return head;
	}

	@Override
	@JsonProperty("user")
	public GitHubUser author() {
		return author;
	}

	@Override
	@JsonProperty
	public @Nullable List<GitHubUser> assignees() {
		return assignees;
	}

	@Override
	@JsonProperty("requested_reviewers")
	public @Nullable List<GitHubUser> reviewers() {
		return reviewers;
	}
}
