package com.melnevo.core.ai;

/** How requests to an AI provider deal with the provider's rate limits (HTTP 429). */
public enum ERateLimitHandling {

	/** The request fails when the rate limit is hit (interactive use). */
	FAIL,

	/** The request waits until the rate limit allows it again and is retried (background jobs). */
	WAIT_AND_RETRY
}
