package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;

/** The vote on the line coverage of the changes of a merge request: positive if it reaches the threshold. */
public class LineCoverageVotingInfo implements IVotingInfoWithRequirementsCheck {

	private final ETestingIntegrationRequirementsCheckerResult requirementsCheckerResult;

	/** The ratio of covered changed lines (0 to 1). */
	private final double coverageOfChanges;

	/** The ratio of covered changed lines needed for a positive vote (0 to 1). */
	private final double threshold;

	/** Constructor. */
	public LineCoverageVotingInfo(ETestingIntegrationRequirementsCheckerResult requirementsCheckerResult,
			double coverageOfChanges, double threshold) {
		this.requirementsCheckerResult = requirementsCheckerResult;
		this.coverageOfChanges = coverageOfChanges;
		this.threshold = threshold;
	}

	@Override
	public ETestingIntegrationRequirementsCheckerResult getVotingRequirementsCheckerResult() {
		return requirementsCheckerResult;
	}

	@Override
	public boolean isPositiveVote() {
		return requirementsCheckerResult.isRequirementsFulfilled() && coverageOfChanges >= threshold;
	}

	@Override
	public String getTitle() {
		if (!requirementsCheckerResult.isRequirementsFulfilled()) {
			return "Coverage of changes not assessed";
		}
		return "Coverage of changes: " + Math.round(coverageOfChanges * 100) + "%";
	}

	@Override
	public String toReadableDescription() {
		if (!requirementsCheckerResult.isRequirementsFulfilled()) {
			return requirementsCheckerResult.getFailureReason();
		}
		return Math.round(coverageOfChanges * 100) + "% of the changed lines are covered (required: "
				+ Math.round(threshold * 100) + "%).";
	}

	@Override
	public String createAnnotationDetails(MelnevoCommitLinkProvider linkProvider, int maxLength) {
		return IVotingInfo.truncate(toReadableDescription(), maxLength);
	}
}
