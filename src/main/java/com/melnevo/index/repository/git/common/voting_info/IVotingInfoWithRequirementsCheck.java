package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;

/** A vote that is only cast if its requirements (e.g. up-to-date test coverage) are fulfilled. */
public interface IVotingInfoWithRequirementsCheck extends IVotingInfo {

	/** Returns the result of checking the requirements of the vote. */
	ETestingIntegrationRequirementsCheckerResult getVotingRequirementsCheckerResult();
}
