package com.melnevo.index.repository.git.labeling;

import java.util.Comparator;

import org.solmerio.engine.core.pattern.PatternList;

/**
 * Orders branches by importance when a commit belongs to several branches: the default branch first, then branches
 * matching the important branch patterns (in the order of the patterns), then all others (by name).
 */
public class GitBranchPrioritizer implements Comparator<String> {

	private final String defaultBranchName;

	private final PatternList importantBranchPatterns;

	/** Constructor. */
	public GitBranchPrioritizer(String defaultBranchName, PatternList importantBranchPatterns) {
		this.defaultBranchName = defaultBranchName;
		this.importantBranchPatterns = importantBranchPatterns;
	}

	/** Returns the rank of the branch; lower ranks are more important. */
	private int getRank(String branchName) {
		if (defaultBranchName.equals(branchName)) {
			return 0;
		}
		for (int i = 0; i < importantBranchPatterns.size(); i++) {
			if (importantBranchPatterns.get(i).matcher(branchName).matches()) {
				return i + 1;
			}
		}
		return importantBranchPatterns.size() + 1;
	}

	/** Orders more important branches first. */
	@Override
	public int compare(String first, String second) {
		int rankComparison = Integer.compare(getRank(first), getRank(second));
		if (rankComparison != 0) {
			return rankComparison;
		}
		return first.compareTo(second);
	}

	/** Returns whether the first branch has a higher importance than the second one. */
	public boolean hasHigherImportance(String first, String second) {
		return getRank(first) < getRank(second);
	}
}
