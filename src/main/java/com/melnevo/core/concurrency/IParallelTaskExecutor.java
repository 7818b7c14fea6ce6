package com.melnevo.core.concurrency;

import org.solmerio.engine.service.api.ExecutorServiceParallelTaskExecutor;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.stream.Collector;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * A utility class used to process tasks in parallel.
 */
public interface IParallelTaskExecutor {

	/**
	 * The default batch size used if the maximum parallelism of the executor is unknown.
	 */
	int BATCH_SIZE = 10;

	/**
	 * If known, the maximum number of jobs this executor can run in parallel.
	 */
	default OptionalInt maximumParallelism() {
		// Unknown by default, so batching falls back to BATCH_SIZE unless an implementation
		// overrides this.
		return OptionalInt.empty();
	}

	/**
	 * Returns a positive size for any input. For example, 1000 tasks on a parallelism of 8 gives
	 * 1000 / 8 / 4 = 31. Fewer than 4 tasks per thread, such as 20 tasks on 8 threads, rounds down
	 * to 0 and is raised to 1. An empty list on a sequential executor also gives 1, because
	 * Lists.partition rejects sizes below 1.
	 */
	private static int determineBatchSize(IParallelTaskExecutor parallelTaskExecutor, List<?> tasks) {
		OptionalInt maximumParallelism = parallelTaskExecutor.maximumParallelism();
		if (maximumParallelism.isEmpty()) {
			return BATCH_SIZE;
		}
		int parallelism = maximumParallelism.getAsInt();
		// Zero and negative values are treated like a single thread, so the whole input becomes
		// one batch.
		if (parallelism <= 1) {
			/**
			 * There is no point in partitioning the input if no parallelism is supported, however we still want to use
			 * the same API for sequential execution and parallel execution.
			 */
			return Math.max(tasks.size(), 1);
		}
		/**
		 * Each thread should have about 4 batches to process to ensure they are utilized and to balance the execution
		 * time, if one thread finishes earlier.
		 */
		return Math.max(tasks.size() / parallelism / 4, 1);
	}

	/**
	 * Processes the given batches (a list of items) in parallel, using a batch size computed with
	 * {@link #determineBatchSize(IParallelTaskExecutor, List)}.
	 */
	default <T> void processInParallelBatches(List<T> input, ConsumerWithException<List<T>, ?> batchProcessor) throws InterruptedException, ExecutionException {
		processInParallelBatches(input, batchProcessor, determineBatchSize(this, input));
	}

	/**
	 * Processes the given batches (a list of items) in parallel.
	 *
	 * @param batchSize See {@link Lists#partition(List, int)}
	 */
	default <T> void processInParallelBatches(List<T> input, ConsumerWithException<List<T>, ?> batchProcessor, int batchSize) throws InterruptedException, ExecutionException {
		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(batchProcessor, () -> String.format("Expected \"%s\" to be not null", "batchProcessor"));
		CCSMAssert.isTrue(batchSize > 0, () -> String.format("Expected \"%s\" to be positive", "batchSize"));

		// Lists.partition returns views onto the input, so the input must not be structurally
		// changed while batches run. The last batch may be smaller than batchSize.
		processInParallel(Lists.partition(input, batchSize), batchProcessor);
	}

	/**
	 * Processes the given elements in parallel.
	 */
	default <T> void processInParallel(Collection<T> input, ConsumerWithException<T, ?> elementProcessor) throws ExecutionException, InterruptedException {
		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(elementProcessor,
				() -> String.format("Expected \"%s\" to be not null", "elementProcessor"));

		// Each element becomes its own task. Results are discarded, so the Callable returns null
		// purely to satisfy the Callable type.
		List<Callable<Void>> callables = CollectionUtils.map(input, element -> () -> {
			elementProcessor.accept(element);
			return null;
		});
		executeInParallel(callables);
	}

	/**
	 * Computes the given elements in batches (a list of items) in parallel, using a batch size computed with
	 * {@link #determineBatchSize(IParallelTaskExecutor, List)}, and combines the results.
	 */
	default <T, A, R> R computeInParallelBatches(List<T> input, FunctionWithException<List<T>, A, ?> batchComputer, Collector<A, ?, R> collector) throws ExecutionException, InterruptedException {
		return computeInParallelBatches(input, batchComputer, collector, determineBatchSize(this, input));
	}

	/**
	 * Computes the given elements in batches (a list of items) in parallel and combines the results.
	 *
	 * @param batchSize See {@link Lists#partition(List, int)}
	 */
	default <T, A, R> R computeInParallelBatches(List<T> input, FunctionWithException<List<T>, A, ?> batchComputer, Collector<A, ?, R> collector, int batchSize) throws ExecutionException, InterruptedException {
		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(batchComputer, () -> String.format("Expected \"%s\" to be not null", "batchComputer"));
		CCSMAssert.isNotNull(collector, () -> String.format("Expected \"%s\" to be not null", "collector"));
		CCSMAssert.isTrue(batchSize > 0, () -> String.format("Expected \"%s\" to be positive", "batchSize"));

		// Each batch produces one result of type A, and these results are fed to the collector in
		// place of individual elements.
		return computeInParallel(Lists.partition(input, batchSize), batchComputer, collector);
	}

	/**
	 * Computes results for each of the given elements in parallel and combines the results.
	 */
	default <T, A, R> R computeInParallel(Collection<T> input, FunctionWithException<T, A, ?> elementComputer, Collector<A, ?, R> collector) throws ExecutionException, InterruptedException {
		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(elementComputer, () -> String.format("Expected \"%s\" to be not null", "elementComputer"));
		CCSMAssert.isNotNull(collector, () -> String.format("Expected \"%s\" to be not null", "collector"));

		// An empty input yields no tasks, so the result is whatever the collector finishes from
		// its empty container.
		List<Callable<A>> callables = CollectionUtils.map(input, element -> () -> elementComputer.apply(element));
		return executeInParallelAndCombine(callables, collector);
	}

	/**
	 * Schedules and then waits for the execution of the given tasks.
	 */
	default <T> void executeInParallel(Collection<Callable<T>> tasks) throws InterruptedException, ExecutionException {
		// The no-op collector lets the single abstract method serve both the result-returning and
		// result-less variants.
		executeInParallelAndCombine(tasks, noopCollector());
	}

	private static <T> Collector<T, Void, Void> noopCollector() {
		// The container is always null and never read, so the accumulator and combiner must not
		// touch their arguments.
		return Collector.<T, Void>of(() -> null, (ignored1, ignored2) -> {
		}, (ignored1, ignored2) -> null);
	}

	/**
	 * Schedules and then waits for the execution of the given tasks and combines the result.
	 */
	<T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector) throws ExecutionException, InterruptedException;

	/**
	 * Creates a {@link IParallelTaskExecutor} for a given {@link ExecutorService}.
	 */
	static IParallelTaskExecutor forExecutorService(ExecutorService executorService) {
		return new ExecutorServiceParallelTaskExecutor(executorService);
	}

	/**
	 * {@link IParallelTaskExecutor} which simply executes the callables in the thread that is calling
	 * {@link IParallelTaskExecutor}'s methods. This can be used when dealing with APIs that expect an
	 * {@link IParallelTaskExecutor}, but you want to have a simpler processing.
	 */
	static IParallelTaskExecutor sameThread() {
		return new IParallelTaskExecutor() {

			@Override
			public OptionalInt maximumParallelism() {
				// Reporting parallelism 1 makes determineBatchSize put all input into one batch,
				// so no partitioning overhead is added for sequential execution.
				return OptionalInt.of(1);
			}

			@Override
			public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector) throws ExecutionException, InterruptedException {
				return executeSequentially(tasks, collector);
			}
		};
	}

	/**
	 * Tasks run in iteration order on the calling thread, and results are accumulated in that same
	 * order. The first failure stops the loop, so later tasks never run.
	 */
	private static <T, A, R> R executeSequentially(Collection<Callable<T>> tasks, Collector<T, A, R> collector) throws ExecutionException, InterruptedException {
		A resultContainer = collector.supplier().get();
		BiConsumer<A, T> accumulator = collector.accumulator();
		try {
			for (Callable<T> task : tasks) {
				accumulator.accept(resultContainer, task.call());
			}
		} catch (InterruptedException | ExecutionException e) {
			throw e;
		} catch (Exception e) {
			throw new ExecutionException(e);
		}
		return collector.finisher().apply(resultContainer);
	}

}
