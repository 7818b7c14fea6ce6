package org.solmerio.engine.service.api;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collector;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** A {@link IParallelTaskExecutor} that delegates to an {@link ExecutorService}. */
public class ExecutorServiceParallelTaskExecutor implements IParallelTaskExecutor {

	private final ExecutorService executorService;

	public ExecutorServiceParallelTaskExecutor(ExecutorService executorService) {
		CCSMAssert.isNotNull(executorService, () -> String.format("Expected \"%s\" to be not null", "executorService"));
		this.executorService = executorService;
	}

	@Override
	public <T> void executeInParallel(Collection<Callable<T>> tasks) throws InterruptedException, ExecutionException {
		executeInParallelAndCombine(tasks, noopCollector());
	}

	@Override
	public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
			throws ExecutionException, InterruptedException {
		List<Future<T>> futures = executeTasks(tasks);
		return awaitAndCollectResults(futures, collector);
	}

	/**
	 * Schedules the given tasks on the executor service and returns {@link List} of the corresponding
	 * {@link Future Futures}.
	 * <p>
	 * The calling thread will itself execute tasks in sequence to avoid a stall. In the case that the given tasks
	 * depend on each other, it will help to get to a situation where all tasks are executed.
	 *
	 * @param tasks
	 *            The tasks to be scheduled
	 * @param <T>
	 *            The type of the result computed by each task
	 * @return A collection of {@link Future Futures} containing the result of each task.
	 */
	private <T> List<Future<T>> executeTasks(Collection<Callable<T>> tasks) {
		// Each task is wrapped in a FutureTask. That way its result or thrown exception is held in
		// the future instead of escaping the thread that runs it. This holds whether a pool thread
		// or the caller runs it.
		List<FutureTask<T>> futureTasks = CollectionUtils.map(tasks, FutureTask::new);
		// A concurrent queue, so pool threads and the calling thread can poll it at the same time.
		// Each task is removed by exactly one poll, so no task runs twice.
		Queue<Runnable> taskQueue = new LinkedBlockingQueue<>(futureTasks);
		// This runner is not bound to one task. Each submission runs whatever task is at the head
		// of the queue, or returns at once if the queue is already empty.
		Runnable taskExecutor = () -> executeNextTaskIfPresent(taskQueue);

		for (int i = 0; i < taskQueue.size(); i++) {
			executorService.submit(taskExecutor);
		}
		// The caller drains the queue itself, so every task starts even if no pool thread is free.
		// This matters when the pool is saturated or when this call is itself running on a pool
		// thread.
		participateInTaskExecution(taskQueue);

		// The list keeps the order of the tasks, so the combined results follow that order, not
		// the order in which tasks finish.
		return new ArrayList<>(futureTasks);
	}

	/**
	 * Run tasks from the given {@code queue} in sequence on the calling thread.
	 * <p>
	 * This method is used to enable callers to execute tasks on their own threads to get back into a state where all
	 * tasks are running or finished.
	 *
	 * @param queue
	 *            Queue from which tasks are taken. The queue may expect the caller to also participate.
	 */
	private static void participateInTaskExecution(Queue<Runnable> queue) {
		boolean hadTaskToExecute;
		do {
			// Stops at the first empty poll. Tasks taken by pool threads may still be running
			// afterwards, and their futures are awaited later.
			hadTaskToExecute = executeNextTaskIfPresent(queue);
		} while (hadTaskToExecute);
	}

	/**
	 * Runs the task at the {@linkplain Queue#poll() head} of the given {@code queue}, if any are present.
	 * <p>
	 * The method blocks until the task is completed.
	 *
	 * @param queue
	 *            The tasks to run.
	 * @return Whether a task was taken from the {@code queue} for execution.
	 */
	private static boolean executeNextTaskIfPresent(Queue<Runnable> queue) {
		Runnable runnable = queue.poll();
		if (runnable != null) {
			runnable.run();
			return true;
		}
		return false;
	}

	/**
	 * Calls {@link Future#get()} on each of the given {@code futures} to allow task processing to complete and combines
	 * the results.
	 *
	 * @param futures
	 *            Futures to wait on.
	 * @param resultCollector
	 *            Aggregates the results from the futures.
	 * @param <T>
	 *            Result type of the individual tasks associated with the futures.
	 * @param <R>
	 *            Result type of the whole computation.
	 */
	private static <T, A, R> R awaitAndCollectResults(Collection<Future<T>> futures, Collector<T, A, R> resultCollector)
			throws InterruptedException, ExecutionException {
		// For an empty task list, only the supplier and the finisher run. The result is then the
		// collector's empty result.
		A intermediateResult = resultCollector.supplier().get();

		ExecutionException executionException = null;
		for (Future<T> future : futures) {
			try {
				// Waits for every future even after an earlier one failed, so all failures are
				// gathered. An InterruptedException leaves at once without waiting for the rest.
				T result = future.get();
				resultCollector.accumulator().accept(intermediateResult, result);
			} catch (ExecutionException e) {
				if (executionException == null) {
					// The first failure in task order, not in time order, becomes the thrown
					// exception. Later failures are attached to it as suppressed exceptions.
					executionException = e;
				} else {
					executionException.addSuppressed(e);
				}
			}
		}

		if (executionException != null) {
			// On any failure the finisher is never applied, and partial results are discarded.
			throw executionException;
		}

		return resultCollector.finisher().apply(intermediateResult);
	}

	/** Returns a {@link Collector} that doesn't collect or reduce anything. */
	private static <T> Collector<T, Object, Object> noopCollector() {
		// Every stage returns null, so executeInParallel only waits for the tasks and their
		// failures.
		return Collector.of(() -> null, (i1, i2) -> {
			// Do nothing
		}, (i1, i2) -> {
			// Do nothing
			return null;
		});
	}
}
