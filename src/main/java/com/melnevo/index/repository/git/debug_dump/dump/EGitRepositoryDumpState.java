package com.melnevo.index.repository.git.debug_dump.dump;

/** The different steps we may dump the history (as commit graphs) at. */
public enum EGitRepositoryDumpState {
	PRE_EXPAND_COMMIT_TREE,
	PRE_LABEL,
	POST_LABEL,
	PRE_FILTER_GIT_TREE,
	POST_FILTER_GIT_TREE,
	POST_INSERT_COMMIT_TREE_NODES;

	/** The human-readable name of this step. */
	public String getReadableName() {
		// For example PRE_EXPAND_COMMIT_TREE becomes "pre-expand-commit-tree".
		return name().replace("_", "-").toLowerCase();
	}
}
