package com.melnevo.index.repository.git.bitbucket.server.index;

import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A cache entry for {@link BitbucketServerWebhookPayloadIndex}. The {@link #lastSeenVersion version} of the most recently
 * stored pull request is kept next to the payload, in order to reject stale writes. A lack of {@link #pullRequest} means
 * that the pull request was deleted. Such a tombstone entry is kept so that straggling writes of the same PR with a
 * version that is not newer can not resurrect the pull request in the cache.
 */
@IndexValueClass
public record CachedPullRequest(@Nullable BitbucketServerPullRequest pullRequest, int lastSeenVersion) implements Serializable {

	/**
	 * The entry's version always equals the payload's own version.
	 */
	public static CachedPullRequest of(BitbucketServerPullRequest pullRequest) {
		return new CachedPullRequest(pullRequest, pullRequest.version());
	}

	/**
	 * A null payload marks the tombstone; deletedAtVersion is the bound a later write must
	 * strictly exceed.
	 */
	public static CachedPullRequest tombstone(int deletedAtVersion) {
		return new CachedPullRequest(null, deletedAtVersion);
	}

	/**
	 * This check on a null payload is the only thing that tells a tombstone from a regular entry.
	 */
	public boolean isTombstone() {
		return pullRequest == null;
	}
}
