package com.melnevo.index.repository.git.labeling;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Debug information about a Git commit graph.
 */
public class GitDebugInformation {

	/** The commit graph nodes. */
	@JsonProperty
	public final List<TestCommitGraphNode> commitNodes;

	/** Pairs of commit information strings. */
	@JsonProperty
	public final PairList<String, String> gitCommitInfos;

	/** Pairs of branch pointer strings. */
	@JsonProperty
	public final PairList<String, String> gitBranchPointers;

	/** The default branch label. */
	@JsonProperty
	public final String defaultBranch;

	/**
	 * Jackson builds the object through this constructor. No argument is checked, so missing
	 * properties stay null.
	 */
	@JsonCreator
	public GitDebugInformation(@JsonProperty List<TestCommitGraphNode> commitNodes, @JsonProperty PairList<String, String> gitCommitInfos,
							   @JsonProperty PairList<String, String> gitBranchPointers, @JsonProperty String defaultBranch) {
		this.commitNodes = commitNodes;
		this.gitCommitInfos = gitCommitInfos;
		this.gitBranchPointers = gitBranchPointers;
		this.defaultBranch = defaultBranch;
	}

}
