/*
 * Holds one merge request as reported by the git host, in final public fields that Jackson reads
 * and writes and that Java serialization can store. Every public constructor ends in the annotated
 * full one. The shorter ones fill in a new MergeRequestUser as author, empty assignee and reviewer
 * lists, and empty pipeline info. Two copy constructors replace only the status or only the
 * pipeline info. Index membership is decided by status through shouldBeRemovedFromIndex, while
 * compareToCheckIfRevoteNeeded compares a narrower set of fields than equals.
 */
package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A data container class that holds information about a merge request provided by the git host.
 */
@IndexValueClass
public class MergeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	public final MergeRequestIdentifier identifier;

	@JsonProperty
	public final EMergeRequestStatus status;

	@JsonProperty
	public final String title;

	@JsonProperty
	public final String sourceBranch;

	@JsonProperty
	public final String sourceHead;

	@JsonProperty
	public final String targetBranch;

	@JsonProperty
	public final String url;

	@JsonProperty
	public final @Nullable Long createdAt;

	@JsonProperty
	public final @Nullable Long updatedAt;

	@JsonProperty
	public final MergeRequestUser author;

	@JsonProperty
	public final List<MergeRequestUser> reviewers;

	@JsonProperty
	public final List<MergeRequestUser> assignees;

	/**
	 * No constructor assigns this, so it always starts as a fresh empty mutable list; it takes no
	 * part in equals, hashCode or compareToCheckIfRevoteNeeded.
	 */
	@JsonProperty
	public final List<Long> votingRelevantChangeTimestamps = new ArrayList<>();

	@JsonProperty
	public final MergeRequestBuildPipelineInfo buildPipelineInfo;

	/**
	 * Only OPEN and MERGED requests stay in the index; shouldBeRemovedFromIndex tests membership
	 * in this set.
	 */
	private static final EnumSet<EMergeRequestStatus> STATES_STORED_IN_MERGE_REQUEST_INDEX = EnumSet.of(EMergeRequestStatus.OPEN,
			EMergeRequestStatus.MERGED);

	/**
	 * The given references are assigned directly, so the lists and nested objects are shared with
	 * the caller rather than copied.
	 */
	@JsonCreator
	public MergeRequest(@JsonProperty MergeRequestIdentifier identifier, @JsonProperty EMergeRequestStatus status,
						@JsonProperty String title, @JsonProperty String sourceBranch,
						@JsonProperty String sourceHead, @JsonProperty String targetBranch, @JsonProperty String url,
						@JsonProperty @Nullable Long createdAt, @JsonProperty @Nullable Long updatedAt,
						@JsonProperty MergeRequestUser author, @JsonProperty List<MergeRequestUser> assignees,
						@JsonProperty List<MergeRequestUser> reviewers,
						@JsonProperty MergeRequestBuildPipelineInfo buildPipelineInfo) {
		this.identifier = identifier;
		this.status = status;
		this.title = title;
		this.sourceBranch = sourceBranch;
		this.sourceHead = sourceHead;
		this.targetBranch = targetBranch;
		this.url = url;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.author = author;
		// The parameter list takes assignees before reviewers while the fields are declared the
		// other way round, so callers must follow the parameter order, not the field order.
		this.reviewers = reviewers;
		this.assignees = assignees;
		this.buildPipelineInfo = buildPipelineInfo;
	}

	public MergeRequest(MergeRequestIdentifier identifier, EMergeRequestStatus status, String title,
						MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit,
						String targetBranch, String url,
						@Nullable Long createdAt,
						@Nullable Long updatedAt,
						MergeRequestUser author, List<MergeRequestUser> assignees, List<MergeRequestUser> reviewers,
						MergeRequestBuildPipelineInfo buildPipelineInfo) {
		// Splits the branch-and-commit pair into the source branch name and the source head commit
		// hash.
		this(identifier, status, title, sourceBranchAndCommit.sourceBranchName(), sourceBranchAndCommit.sourceCommitHash(),
				targetBranch, url, createdAt, updatedAt, author, assignees, reviewers, buildPipelineInfo);
	}

	public MergeRequest(MergeRequestIdentifier identifier, EMergeRequestStatus status, String title,
						MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit,
						String targetBranch, String url, @Nullable Long createdAt,
						@Nullable Long updatedAt) {
		// Defaults for data the caller does not supply; empty pipeline info has no include or
		// exclude patterns, so its isBuildComplete is true.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch, url, createdAt, updatedAt,
				new MergeRequestUser(),
				CollectionUtils.emptyList(),
				CollectionUtils.emptyList(),
				MergeRequestBuildPipelineInfo.empty());
	}

	@TestOnly
	public MergeRequest(MergeRequestIdentifier identifier, EMergeRequestStatus status, String title,
						MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit, String targetBranch, String url,
						@Nullable Long createdAt) {
		// createdAt is reused as updatedAt, so a request built here appears never updated since
		// creation.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch, url, createdAt, createdAt,
				new MergeRequestUser(),
				CollectionUtils.emptyList(),
				CollectionUtils.emptyList(),
				MergeRequestBuildPipelineInfo.empty());
	}

	public MergeRequest(MergeRequestIdentifier identifier, EMergeRequestStatus status, String title,
						MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit, String targetBranch, String url,
						@Nullable Long createdAt, @Nullable Long updatedAt,
						MergeRequestUser author, List<MergeRequestUser> assignees, List<MergeRequestUser> reviewers) {
		// Only the pipeline info is defaulted to empty here.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch, url, createdAt, updatedAt, author,
				assignees, reviewers, MergeRequestBuildPipelineInfo.empty());
	}

	@TestOnly
	public MergeRequest(MergeRequestIdentifier identifier, EMergeRequestStatus status, String title,
						MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit, String targetBranch, String url,
						@Nullable Long createdAt, @Nullable Long updatedAt,
						MergeRequestUser author) {
		this(identifier, status, title, sourceBranchAndCommit, targetBranch, url, createdAt, updatedAt, author,
				CollectionUtils.emptyList(), CollectionUtils.emptyList(), MergeRequestBuildPipelineInfo.empty());
	}

	/**
	 * Copies every field from other except status; lists and nested objects are shared, not
	 * copied, and votingRelevantChangeTimestamps starts empty again.
	 */
	@VisibleForTesting
	MergeRequest(MergeRequest other, EMergeRequestStatus status) {
		this.identifier = other.identifier;
		this.title = other.title;
		this.sourceBranch = other.sourceBranch;
		this.sourceHead = other.sourceHead;
		this.targetBranch = other.targetBranch;
		this.url = other.url;
		this.createdAt = other.createdAt;
		this.updatedAt = other.updatedAt;
		this.status = status;
		this.buildPipelineInfo = other.buildPipelineInfo;
		this.author = other.author;
		this.reviewers = other.reviewers;
		this.assignees = other.assignees;
	}

	/**
	 * Like the status copy, but keeps other's status and swaps in the given pipeline info.
	 */
	@VisibleForTesting
	public MergeRequest(MergeRequest other, MergeRequestBuildPipelineInfo buildPipelineInfo) {
		this.identifier = other.identifier;
		this.title = other.title;
		this.sourceBranch = other.sourceBranch;
		this.sourceHead = other.sourceHead;
		this.targetBranch = other.targetBranch;
		this.url = other.url;
		this.createdAt = other.createdAt;
		this.updatedAt = other.updatedAt;
		this.status = other.status;
		this.author = other.author;
		this.reviewers = other.reviewers;
		this.assignees = other.assignees;
		this.buildPipelineInfo = buildPipelineInfo;
	}

	public long getId() {
		return identifier.id();
	}

	public String getTitle() {
		return title;
	}

	public String getSourceBranch() {
		return sourceBranch;
	}

	public String getTargetBranch() {
		return targetBranch;
	}

	public String getRepositoryPath() {
		return identifier.repositoryPath();
	}

	public String getUrl() {
		return url;
	}

	public @Nullable Long getCreatedAt() {
		return createdAt;
	}

	public MergeRequestUser getAuthor() {
		return author;
	}

	public List<MergeRequestUser> getAssignees() {
		return assignees;
	}

	public List<MergeRequestUser> getReviewers() {
		return reviewers;
	}

	@Override
	public String toString() {
		// Only the identifier is printed, so two requests that differ in title or status show the
		// same text.
		return identifier.toString();
	}

	/**
	 * True for every status outside OPEN and MERGED; for example, a MERGED request returns false
	 * and stays indexed.
	 */
	public boolean shouldBeRemovedFromIndex() {
		return !STATES_STORED_IN_MERGE_REQUEST_INDEX.contains(status);
	}

	public boolean isOpen() {
		return EMergeRequestStatus.OPEN == status;
	}

	@Override
	public boolean equals(Object mergeRequestObject) {
		if (this == mergeRequestObject) {
			return true;
		}
		if (mergeRequestObject == null || getClass() != mergeRequestObject.getClass()) {
			return false;
		}
		MergeRequest mergeRequest = (MergeRequest) mergeRequestObject;
		// Every field counts except updatedAt and votingRelevantChangeTimestamps, so a request
		// fetched again with only a newer update time stays equal.
		return identifier.equals(mergeRequest.identifier) && status == mergeRequest.status
				&& Objects.equals(title, mergeRequest.title) && Objects.equals(sourceHead,
				mergeRequest.sourceHead)
				&& Objects.equals(sourceBranch, mergeRequest.sourceBranch)
				&& Objects.equals(targetBranch, mergeRequest.targetBranch) && Objects.equals(
				url, mergeRequest.url)
				&& Objects.equals(createdAt, mergeRequest.createdAt)
				&& Objects.equals(buildPipelineInfo, mergeRequest.buildPipelineInfo)
				&& Objects.equals(author, mergeRequest.author)
				&& Objects.equals(assignees, mergeRequest.assignees)
				&& Objects.equals(reviewers, mergeRequest.reviewers);
	}

	/**
	 * Returns true when identifier, both branches, the source head commit, createdAt and pipeline
	 * info all match, ignoring status, title, url, updatedAt and the users. This object's
	 * sourceBranch, sourceHead and targetBranch are dereferenced, so they must be non-null; the
	 * argument's may be null. For example, a new push changes sourceHead and makes this false,
	 * while a title edit keeps it true.
	 */
	public boolean compareToCheckIfRevoteNeeded(@NonNull MergeRequest mergeRequest) {
		if (this == mergeRequest) {
			return true;
		}
		return identifier.equals(mergeRequest.identifier)
				&& sourceBranch.equals(mergeRequest.sourceBranch)
				&& sourceHead.equals(mergeRequest.sourceHead)
				&& targetBranch.equals(mergeRequest.targetBranch)
				&& Objects.equals(createdAt, mergeRequest.createdAt)
				&& Objects.equals(buildPipelineInfo, mergeRequest.buildPipelineInfo);
	}

	@Override
	public int hashCode() {
		// Author is left out of the hash although equals compares it; hashing fewer fields still
		// gives equal objects equal hashes.
		return Objects.hash(identifier, status, title, sourceBranch, sourceHead, targetBranch, url, createdAt,
				buildPipelineInfo, assignees, reviewers);
	}
}
