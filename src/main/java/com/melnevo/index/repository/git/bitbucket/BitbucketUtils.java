package com.melnevo.index.repository.git.bitbucket;

import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.IVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.TestGapVotingInfo;

/** Creates the Bitbucket commit statuses with which Melnevo votes on pull requests. */
public class BitbucketUtils {

	/** Key of the findings status. */
	public static final String FINDINGS_STATUS_KEY = "melnevo-findings";

	/** Key of the test gap status. */
	public static final String TEST_GAP_STATUS_KEY = "melnevo-test-gaps";

	/** Key of the test coverage status. */
	public static final String TEST_COVERAGE_STATUS_KEY = "melnevo-test-coverage";

	/** Bitbucket rejects longer descriptions. */
	private static final int MAX_DESCRIPTION_LENGTH = 255;

	/** Creates the status of the findings vote, linking to the given URL. */
	public static CommitStatus createFindingsCommitStatus(FindingsVotingInfo votingInfo, String targetUrl) {
		return createCommitStatus(votingInfo, FINDINGS_STATUS_KEY, "Melnevo Findings", targetUrl);
	}

	/** Creates the status of the test gap vote, linking to the given URL. */
	public static CommitStatus createTestGapCommitStatus(TestGapVotingInfo votingInfo, String targetUrl) {
		return createCommitStatus(votingInfo, TEST_GAP_STATUS_KEY, "Melnevo Test Gaps", targetUrl);
	}

	/** Creates the status of the test coverage vote, linking to the given URL. */
	public static CommitStatus createTestCoverageCommitStatus(LineCoverageVotingInfo votingInfo, String targetUrl) {
		return createCommitStatus(votingInfo, TEST_COVERAGE_STATUS_KEY, "Melnevo Test Coverage", targetUrl);
	}

	private static CommitStatus createCommitStatus(IVotingInfo votingInfo, String key, String name,
			String targetUrl) {
		String state = votingInfo.isPositiveVote() ? CommitStatus.STATE_SUCCESSFUL : CommitStatus.STATE_FAILED;
		return new CommitStatus(state, key, name, targetUrl,
				IVotingInfo.truncate(votingInfo.getTitle(), MAX_DESCRIPTION_LENGTH));
	}
}
