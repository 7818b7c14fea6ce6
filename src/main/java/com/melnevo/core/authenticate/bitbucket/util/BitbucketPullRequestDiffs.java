package com.melnevo.core.authenticate.bitbucket.util;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestDiffs;

/** The diffs of a Bitbucket Server pull request (older name of {@link BitbucketServerPullRequestDiffs}). */
public final class BitbucketPullRequestDiffs {

	private BitbucketPullRequestDiffs() {
		// container of the nested type
	}

	/** The parsed diffs of a pull request, as returned by the diff end point. */
	public static class PullRequestDiffs extends BitbucketServerPullRequestDiffs.PullRequestDiffs {
		// same data
	}
}
