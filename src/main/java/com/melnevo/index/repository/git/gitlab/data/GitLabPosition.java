/*
 * Models where a note sits in a merge request diff: the three commit SHAs, the file paths and, for
 * line notes, the line numbers. Jackson fills it through the no-argument constructor, while code
 * builds it through two factories. The factories pick the text or the file variant and null out
 * the old path and old line for cross-repository merge requests. The old line comes from the
 * change's parallel line map via GitLabChange.getOldLine.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.gitlab.GitLabCrossRepositoryMergeRequestHandler;

import org.jspecify.annotations.Nullable;

/**
 * Contains the position of a note in a merge request diff.
 */
public class GitLabPosition {

	public static final String POSITION_TYPE_TEXT = "text";
	public static final String POSITION_TYPE_FILE = "file";

	@JsonProperty("base_sha")
	private String baseSha;

	@JsonProperty("start_sha")
	private String startSha;

	@JsonProperty("head_sha")
	private String headSha;

	@JsonProperty("position_type")
	private String positionType;

	/**
	 * Boxed so it can be null when a line has no old-side counterpart. newLine is primitive and
	 * stays 0 on file positions.
	 */
	@JsonProperty("old_line")
	private Integer oldLine;

	@JsonProperty("new_line")
	private int newLine;

	@JsonProperty("new_path")
	private String newPath;

	@JsonProperty("old_path")
	private String oldPath;

	public GitLabPosition() {
	}

	public GitLabPosition(GitLabDiffRefs diffRefs, @Nullable Integer oldLine, int newLine, @Nullable String oldPath, String newPath) {
		// Delegates first, then overwrites the file type set there with text.
		this(diffRefs, oldPath, newPath);
		this.newLine = newLine;
		this.oldLine = oldLine;
		this.positionType = POSITION_TYPE_TEXT;
	}

	public GitLabPosition(GitLabDiffRefs diffRefs, @Nullable String oldPath, String newPath) {
		// Copies the three SHAs from the diff refs, so diffRefs must be non-null.
		this.baseSha = diffRefs.getBaseSha();
		this.startSha = diffRefs.getStartSha();
		this.headSha = diffRefs.getHeadSha();
		this.newPath = newPath;
		this.oldPath = oldPath;
		this.positionType = POSITION_TYPE_FILE;
	}

	public static GitLabPosition createTextPosition(GitLabMergeRequest mergeRequest, GitLabChange change, int newLine) {
		return new GitLabPosition(mergeRequest.diffRefs(), getOldLine(mergeRequest, change, newLine), newLine, getOldPath(mergeRequest, change), change.getNewPath());
	}

	public static GitLabPosition createFilePosition(GitLabMergeRequest mergeRequest, GitLabChange change) {
		return new GitLabPosition(mergeRequest.diffRefs(), getOldPath(mergeRequest, change), change.getNewPath());
	}

	private static @Nullable String getOldPath(GitLabMergeRequest mergeRequest, GitLabChange change) {
		// cross repository merge requests get no old path
		if (GitLabCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(mergeRequest)) {
			return null;
		}
		return change.getOldPath();
	}

	/**
	 * Returns null for cross-repository merge requests. Otherwise it returns whatever
	 * GitLabChange.getOldLine yields, which is null when no old line can be derived.
	 */
	private static @Nullable Integer getOldLine(GitLabMergeRequest mergeRequest, GitLabChange change, int newLine) {
		// cross repository merge requests get no old line
		if (GitLabCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(mergeRequest)) {
			return null;
		}
		return change.getOldLine(newLine);
	}

	/**
	 * The line number on the old side of the diff, may be null.
	 */
	public @Nullable Integer getOldLine() {
		return oldLine;
	}

	/**
	 * The line number on the new side of the diff.
	 */
	public int getNewLine() {
		return newLine;
	}

	public @Nullable String getOldPath() {
		return oldPath;
	}

	/**
	 * The file path on the new side of the diff.
	 */
	public String getNewPath() {
		return newPath;
	}

	public String getPositionType() {
		return positionType;
	}

	@Override
	public String toString() {
		return "GitLabPosition{" + "baseSha='" + baseSha + '\'' + ", startSha='" + startSha + '\'' + ", headSha='"
				+ headSha + '\'' + ", positionType='" + positionType + '\'' + ", oldLine=" + oldLine + ", newLine="
				+ newLine + ", newPath='" + newPath + '\'' + ", oldPath='" + oldPath + '\'' + '}';
	}
}
