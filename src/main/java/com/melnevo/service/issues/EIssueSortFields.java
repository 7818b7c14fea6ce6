package com.melnevo.service.issues;

/**
 * Supported issue sort field names.
 */
enum EIssueSortFields {

	/** Issue ID. */
	ISSUE_ID,

	/** Text in subject. */
	SUBJECT
}
