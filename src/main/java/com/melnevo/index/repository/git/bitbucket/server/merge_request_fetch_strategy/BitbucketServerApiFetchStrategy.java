/*
 * Fetches Bitbucket Server pull requests through the client, converting the platform-neutral
 * repository identifier into a Bitbucket Server identifier on each call. A single pull request
 * lookup maps a deletion reported by the client to null and lets every other service failure
 * propagate. The listing of open pull requests is passed straight through from the client with no
 * filtering.
 */
package com.melnevo.index.repository.git.bitbucket.server.merge_request_fetch_strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.webhook.IMergeRequestDataFetchStrategy;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Fetch strategy which fetches pull request data via the API of the remote platform.
 */
public class BitbucketServerApiFetchStrategy implements IMergeRequestDataFetchStrategy<BitbucketServerPullRequest> {

	private final BitbucketServerClient client;

	public BitbucketServerApiFetchStrategy(BitbucketServerClient client) {
		this.client = client;
	}

	@Override
	public @Nullable BitbucketServerPullRequest getPlatformMergeRequest(PlatformRepositoryIdentifier repositoryIdentifier,
			long id) throws ServiceCallException {
		try {
			return client.getPullRequest(new BitbucketServerRepositoryIdentifier(repositoryIdentifier), id);
		} catch (ServiceCallException e) {
			// Only an exception that the client itself classifies as a deleted pull request
			// becomes null; any other service failure is rethrown unchanged.
			if (BitbucketServerClient.wasPullRequestDeleted(e)) {
				return null;
			}
			throw e;
		}
	}

	@Override
	public List<BitbucketServerPullRequest> getAllOpenPlatformMergeRequests(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		return client.getOpenPullRequests(new BitbucketServerRepositoryIdentifier(repositoryIdentifier));
	}
}
