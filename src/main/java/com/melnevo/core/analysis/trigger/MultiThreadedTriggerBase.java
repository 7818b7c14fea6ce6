package com.melnevo.core.analysis.trigger;

import com.google.common.collect.Lists;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.MelnevoSystemProperties;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jspecify.annotations.Nullable;

public abstract class MultiThreadedTriggerBase implements ICancelable {

	AnalysisStepContext context;
	private volatile boolean canceled;
	/**
	 * Identity-based because threads are compared by instance; synchronized, yet iteration still
	 * needs an explicit lock on the set.
	 */
	private final Set<Thread> runningThreads = Collections.synchronizedSet(new IdentityHashSet<>());

	public final void init(AnalysisStepContext newContext) {
		this.context = newContext;
		// Registers the initializing thread so that an interrupting cancel also reaches the step's
		// main thread, not only its worker tasks.
		this.runningThreads.add(Thread.currentThread());
	}

	/**
	 * Cancels the trigger: {@link #isCanceled()} returns true from now on, and with {@code interrupt} the threads
	 * running the trigger and its parallel tasks are interrupted as well.
	 */
	public final void cancel(boolean interrupt) {
		canceled = true;
		if (interrupt) {
			// Locking the set guards the forEach against concurrent add/remove from tasks starting
			// or finishing.
			synchronized (runningThreads) {
				runningThreads.forEach(Thread::interrupt);
			}
		}
	}

	@Override
	public final boolean isCanceled() {
		return canceled;
	}

	protected final AnalysisStepContext getContext() {
		return context;
	}

	protected final IParallelTaskExecutor getParallelTaskExecutor() {
		IParallelTaskExecutor delegate;
		// Disabling runs all tasks on the calling thread, which keeps them cancelable by the same
		// interrupt.
		if (isParallelizationDisabled()) {
			delegate = IParallelTaskExecutor.sameThread();
		} else {
			delegate = context.getParallelTaskExecutor();
		}
		return new IParallelTaskExecutor() {
			@Override
			public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector) throws ExecutionException, InterruptedException {
				//	when cancelling a trigger, we will interrupt all running threads for that trigger to ensure that we quickly leave analysis steps that are also being cancelled.
				//	in those threads, we need to avoid the next actions in the subsequent tasks, so we cancel them here just before executing
				if (MultiThreadedTriggerBase.this.isCanceled()) {
					return CollectionUtils.emptyResult(collector);
				}
				List<Callable<CancelableTask.Result<T>>> updatedTasks = CollectionUtils.map(tasks, CancelableTask::new);
				// Canceled tasks yield null, which the filtering drops, so the caller's collector
				// only sees real results; wrapping in Result keeps a task's own null value from
				// being dropped.
				return delegate.executeInParallelAndCombine(updatedTasks, Collectors.filtering(Objects::nonNull, Collectors.mapping(CancelableTask.Result::value, collector)));
			}
		};
	}

	private boolean isParallelizationDisabled() {
		// The pattern must match the whole "triggerName:projectId" string, because matches() is
		// used, not find().
		return MelnevoSystemProperties.DISABLED_TRIGGER_PARALLELIZATION.getValue()
				.map(triggerFilter -> triggerFilter.matcher(context.getTriggerName() + ":" + context.getProjectId()))
				.filter(Matcher::matches)
				.isPresent();
	}

	protected final void executeInParallel(RunnableWithException<?>... tasks) throws ExecutionException {
		executeInParallel(List.of(tasks));
	}

	protected final void executeInParallel(Collection<RunnableWithException<?>> tasks) throws ExecutionException {
		// an InterruptedException of the underlying executor is reported as ExecutionException
		try {
			getParallelTaskExecutor().executeInParallel(CollectionUtils.map(tasks, MultiThreadedTriggerBase::asCallable));
		} catch (InterruptedException e) {
			throw new ExecutionException(e);
		}
	}

	protected final <T> void executeInParallelBatches(List<T> inputs,
													  ConsumerWithException<List<T>, ?> batchProcessor) throws ExecutionException {
		// With the default size, 25 inputs become batches of 10, 10 and 5.
		executeInParallelBatches(inputs, batchProcessor, IParallelTaskExecutor.BATCH_SIZE);
	}

	protected final <T> void executeInParallelBatches(List<T> inputs, ConsumerWithException<List<T>, ?> batchProcessor,
													  int batchSize) throws ExecutionException {
		// Returns early on empty input, so no executor work is set up.
		if (inputs.isEmpty()) {
			return;
		}
		List<List<T>> batches = Lists.partition(inputs, batchSize);
		executeInParallel(CollectionUtils.map(batches, batch -> () -> batchProcessor.accept(batch)));
	}

	private class CancelableTask<T> implements Callable<CancelableTask.Result<T>> {
		private final Callable<T> delegate;

		private CancelableTask(Callable<T> task) {
			this.delegate = task;
		}

		@Override
		public @Nullable Result<T> call() throws Exception {
			if (isCanceled()) {
				// this will be swallowed in the outer Collector
				return null;
			}

			// The add can fail only if this thread is already registered (same-thread execution);
			// the thread is removed only if this call added it, so the step's main thread stays
			// registered.
			boolean added = runningThreads.add(Thread.currentThread());
			try {
				return new Result<>(delegate.call());
			} finally {
				if (added) {
					runningThreads.remove(Thread.currentThread());
				}
			}
		}

		// wrapper record required to guarantee the non-nullness of the result value
		private record Result<T>(T value) {
		}
	}

	/** Returns a callable that runs the given task and returns null. */
	private static Callable<Object> asCallable(RunnableWithException<?> task) {
		return () -> {
			task.run();
			return null;
		};
	}
}
