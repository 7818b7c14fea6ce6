package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

/** How the webhook payload index is used when fetching merge request data. */
public enum EPayloadIndexAccessMode {
	/** Data is read from the index, but fetched data is not stored. */
	READ_ONLY,
	/** Data is read from the index and fetched data is stored in it. */
	READ_WRITE
}
