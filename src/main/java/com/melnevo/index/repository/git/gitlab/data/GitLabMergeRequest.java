/*
 * Deserializes a merge request from JSON into a record. The accessors are redeclared only to carry
 * the JSON names, so serializing writes the same keys that were read. Besides the raw components,
 * it derives the set of changed file paths from the change list. It also replaces an absent
 * assignee or reviewer list with an empty one.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Data class for a GitLab merge request.
 */
public record GitLabMergeRequest(@JsonProperty("iid") int id, @JsonProperty String title, @JsonProperty String state,
								 @JsonProperty String description, @JsonProperty("source_project_id") int sourceProjectId,
								 @JsonProperty("target_project_id") int targetProjectId, @JsonProperty("source_branch") String sourceBranch,
								 @JsonProperty("target_branch") String targetBranch, @JsonProperty String sha,
								 @JsonProperty("diff_refs") GitLabDiffRefs diffRefs, @JsonProperty List<GitLabChange> changes,
								 @JsonProperty("created_at") String createdAt, @JsonProperty GitLabUser author,
								 @JsonProperty("updated_at") String updatedAt,
								 @JsonProperty @Nullable List<GitLabUser> assignees,
								 @JsonProperty @Nullable List<GitLabUser> reviewers) {

	/**
	 * The compact constructor is the Jackson creator, so the component annotations drive binding;
	 * it stores the arguments without checks.
	 */
	@JsonCreator
	public GitLabMergeRequest {
	}

	/**
	 * @return the paths of all files that were changed by this MR
	 */
	public Set<String> getPaths() {
		// changes may be absent from the JSON, so null and empty both give an empty set.
		if (changes == null || changes.isEmpty()) {
			return Collections.emptySet();
		}
		// Uses each change's new path, so a renamed file contributes only its new name and
		// duplicates collapse. Example: changes a.txt to b.txt and c.txt give {b.txt, c.txt}.
		return changes.stream().map(GitLabChange::getNewPath).collect(Collectors.toSet());
	}

	public List<GitLabUser> getAssignees() {
		// Returns an empty list when the JSON had no assignees, while the raw assignees() accessor
		// below still returns null in that case.
		return Optional.ofNullable(assignees).orElse(Collections.emptyList());
	}

	public List<GitLabUser> getReviewers() {
		return Optional.ofNullable(reviewers).orElse(Collections.emptyList());
	}

	/**
	 * Each override repeats the component's JSON name on the accessor, so serialization writes iid
	 * here rather than id.
	 */
	@Override
	@JsonProperty("iid")
	public int id() {
		return id;
	}

	@Override
	@JsonProperty
	public String title() {
		return title;
	}

	@Override
	@JsonProperty
	public String state() {
		return state;
	}

	@Override
	@JsonProperty
	public String description() {
		return description;
	}

	@Override
	@JsonProperty("source_project_id")
	public int sourceProjectId() {
		return sourceProjectId;
	}

	@Override
	@JsonProperty("target_project_id")
	public int targetProjectId() {
		return targetProjectId;
	}

	@Override
	@JsonProperty("source_branch")
	public String sourceBranch() {
		return sourceBranch;
	}

	@Override
	@JsonProperty("target_branch")
	public String targetBranch() {
		return targetBranch;
	}

	@Override
	@JsonProperty
	public String sha() {
		return sha;
	}

	@Override
	@JsonProperty("diff_refs")
	public GitLabDiffRefs diffRefs() {
		return diffRefs;
	}

	@Override
	@JsonProperty
	public List<GitLabChange> changes() {
		return changes;
	}

	@Override
	@JsonProperty("created_at")
	public String createdAt() {
		return createdAt;
	}

	@Override
	@JsonProperty
	public GitLabUser author() {
		return author;
	}

	@Override
	@JsonProperty("updated_at")
	public String updatedAt() {
		return updatedAt;
	}

	@Override
	@JsonProperty
	public @Nullable List<GitLabUser> assignees() {
		return assignees;
	}

	@Override
	@JsonProperty
	public @Nullable List<GitLabUser> reviewers() {
		return reviewers;
	}
}
