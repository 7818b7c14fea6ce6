package org.solmerio.lib.commons.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Factory methods for executors beyond those of {@link java.util.concurrent.Executors}. */
public final class MoreExecutors {

	private MoreExecutors() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a pool that starts new threads up to the maximum size while tasks wait and queues further tasks
	 * (without limit). If the core size is below the maximum, threads idle for the keep-alive time end.
	 */
	public static ThreadPoolExecutor newCachedThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, ThreadFactory threadFactory) {
		// A pool only grows beyond its core size when the queue refuses a task, which an unbounded queue
		// never does. So all threads are core threads, of which those idle too long end.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(maximumPoolSize, maximumPoolSize, keepAliveTime, unit,
				new LinkedBlockingQueue<>(), threadFactory);
		pool.allowCoreThreadTimeOut(corePoolSize < maximumPoolSize);
		return pool;
	}

	/**
	 * Returns a pool with a fixed number of threads whose queued tasks run by priority: tasks that are (or
	 * wrap, see {@link WrappedRunnable}) an {@link IPriorityRunnable} with a higher priority run first,
	 * others have priority 0; tasks of equal priority run in submission order.
	 */
	public static ThreadPoolExecutor newPrioritizingFixedThreadPool(int threads) {
		return new PrioritizingThreadPoolExecutor(threads);
	}

	/** Returns the priority of a task. */
	private static int priorityOf(Object task) {
		Object current = task;
		while (true) {
			if (current instanceof IPriorityRunnable priorityRunnable) {
				return priorityRunnable.getPriority();
			} else if (current instanceof WrappedRunnable wrapped) {
				current = wrapped.getWrapped();
			} else if (current instanceof WrappedCallable<?> wrapped) {
				current = wrapped.getWrapped();
			} else {
				return 0;
			}
		}
	}

	/** A fixed pool with a priority queue. */
	private static class PrioritizingThreadPoolExecutor extends ThreadPoolExecutor {

		/** Counter for the submission order. */
		private final AtomicLong sequence = new AtomicLong();

		private PrioritizingThreadPoolExecutor(int threads) {
			super(threads, threads, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>());
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
			return new PrioritizedTask<>(Executors.callable(runnable, value), priorityOf(runnable),
					sequence.getAndIncrement());
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
			return new PrioritizedTask<>(callable, priorityOf(callable), sequence.getAndIncrement());
		}

		@Override
		public void execute(Runnable command) {
			if (command instanceof PrioritizedTask) {
				super.execute(command);
			} else {
				super.execute(new PrioritizedTask<>(Executors.callable(command, null), priorityOf(command),
						sequence.getAndIncrement(), true));
			}
		}
	}

	/** A task in the priority queue. */
	private static final class PrioritizedTask<T> extends FutureTask<T> implements Comparable<PrioritizedTask<?>> {

		/** The priority; higher runs first. */
		private final int priority;

		/** The submission order, for equal priorities. */
		private final long sequence;

		/** Whether a failure is thrown out of {@link #run()}, for tasks passed to execute. */
		private final boolean rethrow;

		private PrioritizedTask(Callable<T> callable, int priority, long sequence) {
			this(callable, priority, sequence, false);
		}

		private PrioritizedTask(Callable<T> callable, int priority, long sequence, boolean rethrow) {
			super(callable);
			this.priority = priority;
			this.sequence = sequence;
			this.rethrow = rethrow;
		}

		@Override
		protected void setException(Throwable t) {
			super.setException(t);
			if (rethrow) {
				if (t instanceof RuntimeException runtimeException) {
					throw runtimeException;
				}
				if (t instanceof Error error) {
					throw error;
				}
			}
		}

		@Override
		public int compareTo(PrioritizedTask<?> other) {
			if (priority != other.priority) {
				return Integer.compare(other.priority, priority);
			}
			return Long.compare(sequence, other.sequence);
		}
	}
}
