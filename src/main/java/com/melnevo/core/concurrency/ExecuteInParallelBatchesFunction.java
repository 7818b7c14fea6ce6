package com.melnevo.core.concurrency;

import java.util.List;
import java.util.concurrent.ExecutionException;

import com.google.common.collect.Lists;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Processes a list in batches of a given size, possibly in parallel.
 */
public interface ExecuteInParallelBatchesFunction {

	/**
	 * Hands the items to the consumer in consecutive batches of at most the given size. The consumer may be called
	 * concurrently.
	 */
	<T> void executeParallelBatches(List<T> items, ConsumerWithException<List<T>, StorageException> batchConsumer,
			int batchSize) throws StorageException, ExecutionException;

	/** Creates a function that processes the batches one after another in the calling thread. */
	static ExecuteInParallelBatchesFunction createSingleThreadedExecutor() {
		return new ExecuteInParallelBatchesFunction() {
			@Override
			public <T> void executeParallelBatches(List<T> items,
					ConsumerWithException<List<T>, StorageException> batchConsumer, int batchSize)
					throws StorageException {
				for (List<T> batch : Lists.partition(items, batchSize)) {
					batchConsumer.accept(batch);
				}
			}
		};
	}
}
