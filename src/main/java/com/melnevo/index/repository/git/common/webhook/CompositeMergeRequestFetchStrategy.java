/*
 * Single-id lookups go first to the cache reader and reach the fallback strategy only when the
 * reader returns null. Both collaborators are set once in the constructor, and the class keeps no
 * other state. Exceptions thrown by either source propagate unchanged to the caller.
 */
package com.melnevo.index.repository.git.common.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Tries {@link IMergeRequestFetcher} backed by a webhook payload cache first and delegates to an API backed {@link
 * IMergeRequestDataFetchStrategy} only for lookups missing from the cache (a miss). Fetching all open merge requests
 * always uses the API backed strategy.
 */
public class CompositeMergeRequestFetchStrategy<PR> implements IMergeRequestDataFetchStrategy<PR> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IMergeRequestFetcher<PR> cacheReader;
	private final IMergeRequestDataFetchStrategy<PR> apiBackedFallback;

	public CompositeMergeRequestFetchStrategy(IMergeRequestFetcher<PR> cacheReader,
											  IMergeRequestDataFetchStrategy<PR> apiBackedFallback) {
		this.cacheReader = cacheReader;
		this.apiBackedFallback = apiBackedFallback;
	}

	@Override
	public @Nullable PR getPlatformMergeRequest(PlatformRepositoryIdentifier repositoryIdentifier,
												long id) throws ServiceCallException, StorageException {
		// A null result counts as a miss. If the reader throws ServiceCallException or
		// StorageException, the exception propagates at once and the fallback is not tried.
		PR result = cacheReader.getPlatformMergeRequest(repositoryIdentifier, id);
		if (result != null) {
			LOGGER.debug("Webhook payload cache hit for merge request '{}' of repository '{}', skipping the API call.",
					id, repositoryIdentifier.asRepositoryPath());
			return result;
		}
		LOGGER.debug("Webhook payload cache miss for merge request '{}' of repository '{}', falling back to the API.",
				id, repositoryIdentifier.asRepositoryPath());
		// A null from the fallback is returned as is, so callers still get null when neither
		// source knows the id.
		return apiBackedFallback.getPlatformMergeRequest(repositoryIdentifier, id);
	}

	@Override
	public List<PR> getAllOpenPlatformMergeRequests(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		// The cache reader is not consulted here because its interface declares only the single-id
		// lookup.
		return apiBackedFallback.getAllOpenPlatformMergeRequests(repositoryIdentifier);
	}
}
