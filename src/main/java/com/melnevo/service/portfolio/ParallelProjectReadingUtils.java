package com.melnevo.service.portfolio;

import com.melnevo.core.concurrency.IParallelTaskExecutor;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helps the portfolio services run their per-project readings in parallel. */
public final class ParallelProjectReadingUtils {

	/**
	 * Splits the inputs into batches, applies the given computer to each batch via the task executor, and returns the
	 * results of the batches. Storage problems are rethrown as they are, everything else is unexpected and turned into
	 * an {@link IllegalStateException}.
	 */
	public static <T, R> List<R> computeInParallelBatches(List<T> inputs,
			FunctionWithException<List<T>, R, StorageException> batchComputer,
			IParallelTaskExecutor parallelTaskExecutor) throws StorageException {
		try {
			return parallelTaskExecutor.computeInParallelBatches(inputs, batchComputer, Collectors.toList());
		} catch (ExecutionException e) {
			// Only a StorageException cause is rethrown unchanged, so callers see the same checked
			// exception as a sequential read.
			if (e.getCause() instanceof StorageException storageException) {
				throw storageException;
			}
			throw new IllegalStateException("Unexpected error while reading the portfolio projects", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while reading the portfolio projects", e);
		}
	}

	private ParallelProjectReadingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
