package com.melnevo.index.repository.git.gitlab.data;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The commits a GitLab merge request diff is computed from, needed to position discussions in the diff. */
public class GitLabDiffRefs {

	@JsonProperty("base_sha")
	private final String baseSha;

	@JsonProperty("start_sha")
	private final String startSha;

	@JsonProperty("head_sha")
	private final String headSha;

	@JsonCreator
	public GitLabDiffRefs(@JsonProperty("base_sha") String baseSha, @JsonProperty("start_sha") String startSha,
			@JsonProperty("head_sha") String headSha) {
		this.baseSha = baseSha;
		this.startSha = startSha;
		this.headSha = headSha;
	}

	/** Returns the merge base of source and target branch. */
	public String getBaseSha() {
		return baseSha;
	}

	/** Returns the head of the target branch when the diff was computed. */
	public String getStartSha() {
		return startSha;
	}

	/** Returns the head of the source branch. */
	public String getHeadSha() {
		return headSha;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GitLabDiffRefs that && Objects.equals(baseSha, that.baseSha)
				&& Objects.equals(startSha, that.startSha) && Objects.equals(headSha, that.headSha);
	}

	@Override
	public int hashCode() {
		return Objects.hash(baseSha, startSha, headSha);
	}

	@Override
	public String toString() {
		return "GitLabDiffRefs[base=" + baseSha + ", start=" + startSha + ", head=" + headSha + "]";
	}
}
