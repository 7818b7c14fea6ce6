package com.melnevo.index.tracking;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;

/**
 * Circuit breaker for remote finding tracking. Once opened (e.g. because the remote instance failed), remote tracking
 * stays disabled for the project until the breaker is reset, which happens on re-analysis or when the lookup URL
 * changes. The state is persisted in the {@link RemoteTrackingStateIndex}.
 */
public class RemoteTrackingCircuitBreaker {

	private final RemoteTrackingStateIndex stateIndex;

	/** Constructor. */
	public RemoteTrackingCircuitBreaker(RemoteTrackingStateIndex stateIndex) {
		this.stateIndex = stateIndex;
	}

	/** Returns whether the breaker is open, i.e. remote tracking is disabled. */
	public boolean isOpen() throws StorageException {
		return stateIndex.getCircuitBreakerOpenedAt().isPresent();
	}

	/** Returns the time the breaker was opened, if it is open. */
	public OptionalLong openedAtEpochMillis() throws StorageException {
		return stateIndex.getCircuitBreakerOpenedAt();
	}

	/**
	 * Opens the breaker at the given time. Returns {@code true} if this call opened it, {@code false} if it was open
	 * already.
	 */
	public boolean markOpen(long nowEpochMillis) throws StorageException {
		return stateIndex.setCircuitBreakerOpenedAtIfAbsent(nowEpochMillis);
	}

	/** Closes the breaker, so remote tracking is used again. */
	public void reset() throws StorageException {
		stateIndex.removeCircuitBreakerOpenedAt();
	}
}
