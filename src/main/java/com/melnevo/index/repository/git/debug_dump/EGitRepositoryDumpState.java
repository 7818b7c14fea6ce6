package com.melnevo.index.repository.git.debug_dump;

/**
 * Set of debug dump states that may occur during processing of a single run of the repository
 * connector for Git
 */
public enum EGitRepositoryDumpState {
	/**
	 * The declaration order follows the processing stages of one connector run; each stage has a
	 * before and an after snapshot.
	 */
	PRE_SYNCHRONIZE, POST_SYNCHRONIZE, PRE_LABEL, POST_LABEL, PRE_FILTER_GIT_TREE, POST_FILTER_GIT_TREE;

	/**
	 * Returns a kebab-case variant of the enum name, i.e. replaces all underscores by
	 * hyphens and uses lowercase characters.
	 */
	public String getReadableName() {
		// For example, PRE_FILTER_GIT_TREE becomes "pre-filter-git-tree", which is used in the
		// names of the dump files.
		return name().replace("_", "-").toLowerCase();
	}
}
