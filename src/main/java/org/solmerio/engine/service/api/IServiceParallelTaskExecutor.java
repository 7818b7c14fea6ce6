package org.solmerio.engine.service.api;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collector;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Service that allows to execute tasks in parallel using a thread pool that may be shared across multiple services or
 * engine blocks. In particular, multiple processing steps may run tasks in parallel at the same time without allocating
 * multiple thread pools.
 * <p>
 * As thread pools may be shared among several services, all actual work should be submitted as tasks to the executor
 * rather than using a thread pool owned/allocated by the service or engine block itself.
 */
public interface IServiceParallelTaskExecutor {

	/**
	 * Processes the given {@code input} in parallel by executing the {@code batchProcessor} on batches of at most
	 * {@code batchSize} elements from {@code input}.
	 * <p>
	 * {@code batchProcessor} may be called multiple times in parallel and must take care of thread safety. In
	 * particular, data private to the enclosing service must only be accessed in an atomic way.
	 */
	default <T> void processInParallelBatches(List<T> input, ConsumerWithException<List<T>, ?> batchProcessor,
			int batchSize) throws InterruptedException, ExecutionException {

		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(batchProcessor, () -> String.format("Expected \"%s\" to be not null", "batchProcessor"));
		// A batchSize of zero or less is rejected here, before any partitioning happens.
		CCSMAssert.isTrue(batchSize > 0, () -> String.format("Expected \"%s\" to be positive", "batchSize"));

		// Lists.partition yields consecutive sublists, and only the last one may be shorter. For
		// example, 10 elements with batchSize 4 give batches of 4, 4 and 2. The batches are views
		// of input, so input must not be structurally changed while the tasks run.
		processInParallel(Lists.partition(input, batchSize), batchProcessor);
	}

	/**
	 * Computes a result for each batch of at most {@code batchSize} elements from {@code input} in parallel and
	 * combines the results with the given {@code collector}.
	 */
	default <T, A, R> R computeInParallelBatches(List<T> input, FunctionWithException<List<T>, A, ?> batchComputer,
			Collector<A, ?, R> collector, int batchSize) throws ExecutionException, InterruptedException {

		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(batchComputer, () -> String.format("Expected \"%s\" to be not null", "batchComputer"));
		CCSMAssert.isNotNull(collector, () -> String.format("Expected \"%s\" to be not null", "collector"));
		CCSMAssert.isTrue(batchSize > 0, () -> String.format("Expected \"%s\" to be positive", "batchSize"));

		// The collector receives one value per batch, not per element, in batch order. For
		// example, 10 elements with batchSize 4 yield three values for the collector.
		return computeInParallel(Lists.partition(input, batchSize), batchComputer, collector);
	}

	/**
	 * Executes the {@code elementProcessor} for each element in the given {@code input} in parallel.
	 * <p>
	 * {@code elementProcessor} may be called multiple times in parallel and must take care of thread safety. In
	 * particular, data private to the enclosing service must only be accessed in an atomic way.
	 */
	default <T> void processInParallel(List<T> input, ConsumerWithException<T, ?> elementProcessor)
			throws ExecutionException, InterruptedException {

		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(elementProcessor,
				() -> String.format("Expected \"%s\" to be not null", "elementProcessor"));

		// Each element gets its own task, and no work is split further. A checked exception from
		// elementProcessor becomes the cause of the ExecutionException thrown by
		// executeInParallel.
		List<Callable<Void>> callables = CollectionUtils.map(input, element -> () -> {
			elementProcessor.accept(element);
			// Callable needs a return value, so null stands in for Void.
			return null;
		});
		executeInParallel(callables);
	}

	/**
	 * Computes a result for each element in the given {@code input} in parallel and combines the results with the
	 * given {@code collector}.
	 */
	default <T, A, R> R computeInParallel(List<T> input, FunctionWithException<T, A, ?> elementComputer,
			Collector<A, ?, R> collector) throws ExecutionException, InterruptedException {

		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(elementComputer, () -> String.format("Expected \"%s\" to be not null", "elementComputer"));
		CCSMAssert.isNotNull(collector, () -> String.format("Expected \"%s\" to be not null", "collector"));

		// The callables are built in input order. Because executeInParallelAndCombine combines in
		// task order, the collector sees results in input order even though the computation runs
		// in parallel.
		List<Callable<A>> callables = CollectionUtils.map(input, element -> () -> elementComputer.apply(element));
		// An empty input produces no tasks. In that case the collector's empty result is returned
		// without calling elementComputer.
		return executeInParallelAndCombine(callables, collector);
	}

	/**
	 * Executes the tasks of the given collection in parallel on the executor.
	 * <p>
	 * The callers must ensure that the tasks do not share any modifiable state or take other necessary synchronization
	 * measures.
	 *
	 * @throws ExecutionException
	 *             when any of the tasks throws an exception. All thrown exceptions will be summarized in the
	 *             ExecutionException, i.e. the first thrown exception will be attached as the standard cause, while all
	 *             other exceptions will be attached as
	 *             {@linkplain ExecutionException#addSuppressed(Throwable) suppressed exceptions}.
	 */
	<T> void executeInParallel(Collection<Callable<T>> tasks) throws InterruptedException, ExecutionException;

	/**
	 * Executes the tasks of the given collection in parallel on the executor and combines the results of the tasks in
	 * the order of {@code tasks}.
	 * <p>
	 * The callers must ensure that the tasks do not share any modifiable state or take other necessary synchronization
	 * measures.
	 *
	 * @throws ExecutionException
	 *             when any of the tasks throws an exception. All thrown exceptions will be summarized in the
	 *             ExecutionException, i.e. the first thrown exception will be attached as the standard cause, while all
	 *             other exceptions will be attached as
	 *             {@linkplain ExecutionException#addSuppressed(Throwable) suppressed exceptions}.
	 */
	<T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
			throws ExecutionException, InterruptedException;
}
