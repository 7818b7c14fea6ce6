package com.melnevo.service.testimpact;

import com.google.common.base.Throwables;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helpers for turning failures and cancellations of parallel tasks into checked exceptions.
 */
public final class ParallelTaskFailures {

	/**
	 * Converts a detached worker failure into the exception the caller already declares.
	 */
	public static StorageException asStorageException(ExecutionException executionFailure, String whatWasRunning)
			throws StorageException, InterruptedException {
		// `ExecutionException` is only a future wrapper. The useful failure lives in the cause.
		Throwable taskFailure = Objects.requireNonNullElse(executionFailure.getCause(), executionFailure);
		// Storage and interrupt failures are rethrown unchanged so callers can handle them by
		// type.
		Throwables.throwIfInstanceOf(taskFailure, StorageException.class);
		Throwables.throwIfInstanceOf(taskFailure, InterruptedException.class);
		// Runtime exceptions and errors propagate as they are; only other checked causes are
		// wrapped.
		Throwables.throwIfUnchecked(taskFailure);
		// Wraps the ExecutionException, not the cause, so the cause stays reachable through the
		// chain.
		return new StorageException(String.format("Failed while %s.", whatWasRunning), executionFailure);
	}

	/**
	 * Throws a {@link ParallelTasksCanceledException} unless every started task has completed.
	 */
	public static void requireEveryTaskCompleted(int completedTaskCount, int startedTaskCount, String whatWasRunning)
			throws ParallelTasksCanceledException {
		// Equal counts mean nothing was canceled; any mismatch is treated as cancellation.
		if (completedTaskCount == startedTaskCount) {
			return;
		}

		// The message records progress, e.g. "after 3 of 5 tasks".
		throw new ParallelTasksCanceledException(String.format("Canceled while %s after %d of %d tasks.",
				whatWasRunning, completedTaskCount, startedTaskCount));
	}

	/**
	 * Only static methods; instantiating always throws.
	 */
	private ParallelTaskFailures() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
