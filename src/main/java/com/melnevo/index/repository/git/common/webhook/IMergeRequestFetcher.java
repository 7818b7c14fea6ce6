package com.melnevo.index.repository.git.common.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Looks up a single merge request by id; implementations may read from a cache or call the
 * platform.
 */
public interface IMergeRequestFetcher<PR> {

	/** @return the merge request with the given id, or {@code null} if no such merge request could be found */
	@Nullable PR getPlatformMergeRequest(PlatformRepositoryIdentifier repositoryIdentifier, long id) throws
			ServiceCallException, StorageException;
}
