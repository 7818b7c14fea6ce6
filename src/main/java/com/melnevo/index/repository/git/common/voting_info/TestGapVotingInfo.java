/*
 * Holds one merge request's test-gap vote, built from a requirements-check result and counts of
 * untested and changed methods. When the requirements are not fulfilled, the vote is negative and
 * the title and description report that instead of counts. Otherwise the vote is positive only at
 * zero gaps. Annotation details reuse the description, shortened by IVotingInfo.truncate.
 */
package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;

/** The vote on the test gaps of a merge request: positive if no changed method is untested. */
public class TestGapVotingInfo implements IVotingInfoWithRequirementsCheck {

	private final ETestingIntegrationRequirementsCheckerResult requirementsCheckerResult;

	private final int testGaps;

	private final int changedMethods;

	/** Constructor. */
	public TestGapVotingInfo(ETestingIntegrationRequirementsCheckerResult requirementsCheckerResult, int testGaps,
			int changedMethods) {
		this.requirementsCheckerResult = requirementsCheckerResult;
		this.testGaps = testGaps;
		this.changedMethods = changedMethods;
	}

	@Override
	public ETestingIntegrationRequirementsCheckerResult getVotingRequirementsCheckerResult() {
		return requirementsCheckerResult;
	}

	@Override
	public boolean isPositiveVote() {
		// Unfulfilled requirements make the vote negative even when testGaps is 0.
		return requirementsCheckerResult.isRequirementsFulfilled() && testGaps == 0;
	}

	@Override
	public String getTitle() {
		if (!requirementsCheckerResult.isRequirementsFulfilled()) {
			return "Test gaps not assessed";
		}
		if (testGaps == 0) {
			return "No test gaps";
		}
		return testGaps + " test gaps";
	}

	@Override
	public String toReadableDescription() {
		if (!requirementsCheckerResult.isRequirementsFulfilled()) {
			return requirementsCheckerResult.getFailureReason();
		}
		// For example, 2 gaps among 5 changed methods gives "2 of 5 changed methods are untested."
		return testGaps + " of " + changedMethods + " changed methods are untested.";
	}

	@Override
	public String createAnnotationDetails(MelnevoCommitLinkProvider linkProvider, int maxLength) {
		// The link provider is not used here; a longer description is cut to maxLength, ending in
		// a newline and "...".
		return IVotingInfo.truncate(toReadableDescription(), maxLength);
	}
}
