package com.melnevo.index.testcoverage;

import java.util.List;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

/**
 * Drops branches without any line that the coverage report considers coverable (e.g. code the compiler did not
 * emit).
 */
public final class BranchCoverageToCoverableLinesAdjuster {

	private BranchCoverageToCoverableLinesAdjuster() {
		// utility class
	}

	/** Returns the branches with at least one coverable line in their scope. */
	public static List<CodeBranch> filterCoverableBranches(List<CodeBranch> branches, LineCoverageInfo coverage) {
		return branches.stream().filter(
				branch -> coverage.getAllCoverableLines().containsAny(branch.getStartLine(), branch.getEndLine()))
				.toList();
	}
}
