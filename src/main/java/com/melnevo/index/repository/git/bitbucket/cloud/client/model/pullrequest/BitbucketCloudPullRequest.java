/*
 * Maps a Bitbucket Cloud pull request read by Jackson and offers flattened views of its nested
 * source and destination endpoints: branch names, the source commit hash and the source repository
 * uuid. These accessors walk through the endpoint, branch, commit or repository without null
 * checks, so each needs the nested objects present. The state string becomes an enum constant on
 * every call. A missing description becomes an empty string, and missing reviewers become an empty
 * list.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudUser;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

public class BitbucketCloudPullRequest {

	@SuppressWarnings("unused")
	@JsonProperty
	private long id;

	@JsonProperty
	private String title;

	@JsonProperty
	private BitbucketCloudPullRequestEndpoint source;

	@JsonProperty
	private BitbucketCloudPullRequestEndpoint destination;
	@JsonProperty
	private String state;

	@Nullable
	@JsonProperty
	private String description;

	@JsonProperty("created_on")
	private String createdOn;

	@JsonProperty("updated_on")
	private String updatedOn;

	@JsonProperty
	private BitbucketCloudUser author;

	@Nullable
	@JsonProperty
	private List<BitbucketCloudUser> reviewers;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return this.title;
	}

	/** Returns the current state of the pull request. */
	public BitbucketCloudPullRequestStates getState() {
		// valueOf needs an exact uppercase match such as "OPEN"; e.g. "open" throws
		// IllegalArgumentException, and a null state throws NullPointerException.
		return BitbucketCloudPullRequestStates.valueOf(state);
	}

	/**
	 * Package-private no-arg creator, so Jackson builds the instance and then fills fields
	 * directly.
	 */
	@JsonCreator
	BitbucketCloudPullRequest() {
	}

	public String getDestinationBranchName() {
		return this.destination.getBranch().getName();
	}

	public String getSourceCommitHash() {
		return this.source.getCommit().getHash();
	}

	public String getSourceBranchName() {
		return this.source.getBranch().getName();
	}

	public String getSourceRepoUuid() {
		// Returns null if the source repository JSON had no uuid.
		return this.source.getRepository().getUuid();
	}

	public String getDescription() {
		return Objects.requireNonNullElse(description, "");
	}

	public void setDescription(@Nullable String description) {
		this.description = description;
	}

	public BitbucketCloudPullRequestEndpoint getSource() {
		return this.source;
	}

	public String getCreatedOn() {
		return this.createdOn;
	}

	public String getUpdatedOn() {
		return this.updatedOn;
	}

	public BitbucketCloudUser getAuthor() {
		return this.author;
	}

	public List<BitbucketCloudUser> getReviewers() {
		// Null reviewers map to an empty list; a present list is returned as it is.
		return Optional.ofNullable(reviewers).orElse(CollectionUtils.emptyList());
	}

	/** Possible states of a pull request. */
	public enum BitbucketCloudPullRequestStates {
		OPEN, MERGED, DECLINED, SUPERSEDED;
	}
}
