/*
 * Known code insight report keys, each constant carrying the fixed string that getKey returns.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.insights;

public enum EBitbucketServerCodeInsightReportKey {

	MELNEVO_REPORT("melnevo-report"),

	AI_REVIEW("melnevo-ai-review");

	private final String key;

	EBitbucketServerCodeInsightReportKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
