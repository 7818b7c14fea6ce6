package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.RepositoryException;

import java.time.Instant;
import java.util.Optional;

/**
 * Interface that provides base functionality for a repository connection.
 */
public interface IRepositoryConnectionBase extends AutoCloseable {

	/**
	 * Closes the connection
	 */
	@Override
	void close() throws RepositoryException;

	/**
	 * Returns the date and time from which onwards it is likely that the rate limit that caused the exception is
	 * lifted. If this returns an empty optional, the caller should assume that they can retry immediately.
	 */
	default Optional<Instant> getRequestedRetryAfter() {
		// The default reports no pending rate limit, so callers of connections that never override
		// this retry immediately.
		return Optional.empty();
	}
}
