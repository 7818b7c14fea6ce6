package com.melnevo.index.repository.git.azure_devops.model;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** DTO of an Azure DevOps Git pull request. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevOpsGitPullRequestDto {

	private static final String ACTIVE_STATUS = "active";

	private static final String COMPLETED_STATUS = "completed";

	@JsonProperty("pullRequestId")
	private long pullRequestId;

	@JsonProperty("status")
	private String status;

	@JsonProperty("title")
	private String title;

	@JsonProperty("description")
	private @Nullable String description;

	@JsonProperty("sourceRefName")
	private String sourceRefName;

	@JsonProperty("targetRefName")
	private String targetRefName;

	@JsonProperty("lastMergeSourceCommit")
	private AzureDevOpsGitCommitDto lastMergeSourceCommit;

	@JsonProperty("creationDate")
	private String creationDate;

	@JsonProperty("createdBy")
	private AzureDevOpsIdentityRefDto createdBy;

	@JsonProperty("reviewers")
	private @Nullable List<AzureDevOpsIdentityRefDto> reviewers;

	@JsonProperty("commits")
	private @Nullable List<AzureDevOpsGitCommitDto> commits;

	/** Returns the id of the pull request. */
	public long getId() {
		return pullRequestId;
	}

	/** Returns whether the pull request is active (open). */
	public boolean isActive() {
		return ACTIVE_STATUS.equals(status);
	}

	/** Returns whether the pull request was completed (merged). */
	public boolean isCompleted() {
		return COMPLETED_STATUS.equals(status);
	}

	/** Returns the title. */
	public String getTitle() {
		return title;
	}

	/** Returns the description, which may be absent. */
	public @Nullable String getDescription() {
		return description;
	}

	/** Returns the full ref of the source branch, e.g. "refs/heads/feature". */
	public String getSourceBranch() {
		return sourceRefName;
	}

	/** Returns the full ref of the target branch. */
	public String getTargetBranch() {
		return targetRefName;
	}

	/** Returns the id of the head commit of the source branch. */
	public String getLastMergeSourceCommitId() {
		return lastMergeSourceCommit.getCommitId();
	}

	/** Returns when the pull request was created (ISO-8601). */
	public String getCreationDate() {
		return creationDate;
	}

	/** Returns the commit date of the head commit, or null if the commits were not requested or are unknown. */
	public @Nullable String getHeadCommitDate() {
		if (commits == null || commits.isEmpty() || commits.getFirst().getCommitter() == null) {
			return null;
		}
		return commits.getFirst().getCommitter().date();
	}

	/** Returns the author. */
	public AzureDevOpsIdentityRefDto getCreatedBy() {
		return createdBy;
	}

	/** Returns the reviewers. */
	public List<AzureDevOpsIdentityRefDto> getReviewers() {
		if (reviewers == null) {
			return new ArrayList<>();
		}
		return reviewers;
	}
}
