package com.melnevo.index.repository.git.common.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.util.List;

/**
 * Strategy for fetching merge request data from a platform-specific source (provider-API vs. webhook-payload cache).
 */
public interface IMergeRequestDataFetchStrategy<PR> extends IMergeRequestFetcher<PR> {

	/**
	 * Returns every merge request that is currently open in the given repository, as reported by
	 * the platform source.
	 */
	List<PR> getAllOpenPlatformMergeRequests(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException;
}
