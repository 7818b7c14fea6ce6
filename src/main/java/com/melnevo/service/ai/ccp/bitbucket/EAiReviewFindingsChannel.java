package com.melnevo.service.ai.ccp.bitbucket;

/**
 * The channel a Bitbucket Server CCP deployment posts review findings to.
 */
public enum EAiReviewFindingsChannel {
	/**
	 * Posts findings as pull request comments.
	 */
	PULL_REQUEST_COMMENTS,
	/**
	 * Reports findings through a Code Insights report.
	 */
	CODE_INSIGHTS_REPORT
}
