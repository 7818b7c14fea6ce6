package com.melnevo.index.testcoverage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

/**
 * Derives from line coverage whether branches were taken. A branch with a body was taken if a line of its scope is
 * covered. An implicit false branch (the line of a statement without else) was taken if the statement's line is
 * covered and either its true branch was not taken or the line is fully covered (a partially covered line shows that
 * not all of its branches were taken).
 */
public class LineCoverageToBranchCoverageConverter {

	private final LineCoverageInfo coverage;

	/** The true branches by their decision without suffix. */
	private final Map<String, CodeBranch> trueBranches = new HashMap<>();

	/** Constructor. */
	public LineCoverageToBranchCoverageConverter(LineCoverageInfo coverage, List<CodeBranch> branches) {
		this.coverage = coverage;
		for (CodeBranch branch : branches) {
			String decision = branch.getDecision();
			if (decision != null && decision.endsWith(CoverableBranchAnalyzer.TRUE_SUFFIX)) {
				trueBranches.put(decision.substring(0, decision.length() - CoverableBranchAnalyzer.TRUE_SUFFIX.length()),
						branch);
			}
		}
	}

	/** Returns whether the branch was taken. */
	public boolean isBranchCovered(CodeBranch branch) {
		if (!isAnyLineCovered(branch)) {
			return false;
		}
		String decision = branch.getDecision();
		if (branch.getStartLine() != branch.getEndLine() || decision == null
				|| !decision.endsWith(CoverableBranchAnalyzer.FALSE_SUFFIX)) {
			return true;
		}
		CodeBranch trueBranch = trueBranches.get(
				decision.substring(0, decision.length() - CoverableBranchAnalyzer.FALSE_SUFFIX.length()));
		return trueBranch == null || !isAnyLineCovered(trueBranch)
				|| coverage.getLineCoverage(branch.getStartLine()) == ELineCoverage.FULLY_COVERED;
	}

	private boolean isAnyLineCovered(CodeBranch branch) {
		return coverage.getCoveredLines().containsAny(branch.getStartLine(), branch.getEndLine());
	}
}
