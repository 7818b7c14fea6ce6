package com.melnevo.service.commits;

/** Attributes of commits the repository log can be filtered by. */
public enum ECommitAttribute {

	/** Any commit. */
	IS_ANY_COMMIT,

	/** Commits that added or removed findings (or have findings in changed code). */
	HAS_FINDINGS_CHURN,

	/** Commits with commit alerts. */
	HAS_ALERTS
}
