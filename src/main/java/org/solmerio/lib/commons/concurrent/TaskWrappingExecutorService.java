package org.solmerio.lib.commons.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An executor service that wraps each task with a {@link Wrapper} (e.g. to carry thread-local state or
 * measure durations) and hands it on to another executor service.
 */
public class TaskWrappingExecutorService implements ExecutorService {

	/** Wraps the tasks. */
	public interface Wrapper {

		/** Returns the callable to execute instead of the given one. */
		<T> Callable<T> wrap(Callable<T> callable);

		/** Returns the runnable to execute instead of the given one. */
		Runnable wrap(Runnable runnable);

		/** Returns the original callable of one that {@link #wrap(Callable)} returned. */
		default <T> Callable<T> unwrap(Callable<T> callable) {
			if (callable instanceof WrappedCallable<T> wrapped) {
				return wrapped.getWrapped();
			}
			return callable;
		}

		/** Returns the original runnable of one that {@link #wrap(Runnable)} returned. */
		default Runnable unwrap(Runnable runnable) {
			if (runnable instanceof WrappedRunnable wrapped) {
				return wrapped.getWrapped();
			}
			return runnable;
		}
	}

	/** The executor service that runs the wrapped tasks. */
	private final ExecutorService delegate;

	/** The wrapper of the tasks. */
	private final Wrapper wrapper;

	/** Constructor. */
	public TaskWrappingExecutorService(ExecutorService delegate, Wrapper wrapper) {
		this.delegate = delegate;
		this.wrapper = wrapper;
	}

	private <T> List<Callable<T>> wrapAll(Collection<? extends Callable<T>> tasks) {
		List<Callable<T>> result = new ArrayList<>(tasks.size());
		for (Callable<T> task : tasks) {
			result.add(wrapper.wrap(task));
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void execute(Runnable command) {
		delegate.execute(wrapper.wrap(command));
	}

	/** {@inheritDoc} */
	@Override
	public <T> Future<T> submit(Callable<T> task) {
		return delegate.submit(wrapper.wrap(task));
	}

	/** {@inheritDoc} */
	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		return delegate.submit(wrapper.wrap(task), result);
	}

	/** {@inheritDoc} */
	@Override
	public Future<?> submit(Runnable task) {
		return delegate.submit(wrapper.wrap(task));
	}

	/** {@inheritDoc} */
	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
		return delegate.invokeAll(wrapAll(tasks));
	}

	/** {@inheritDoc} */
	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException {
		return delegate.invokeAll(wrapAll(tasks), timeout, unit);
	}

	/** {@inheritDoc} */
	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
		return delegate.invokeAny(wrapAll(tasks));
	}

	/** {@inheritDoc} */
	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return delegate.invokeAny(wrapAll(tasks), timeout, unit);
	}

	/** {@inheritDoc} */
	@Override
	public void shutdown() {
		delegate.shutdown();
	}

	/**
	 * {@inheritDoc} Tasks handed in through {@link #execute(Runnable)} are returned unwrapped; submitted
	 * tasks are returned as the futures the delegate created for them.
	 */
	@Override
	public List<Runnable> shutdownNow() {
		List<Runnable> result = new ArrayList<>();
		for (Runnable runnable : delegate.shutdownNow()) {
			if (runnable instanceof Future) {
				result.add(runnable);
			} else {
				result.add(wrapper.unwrap(runnable));
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isShutdown() {
		return delegate.isShutdown();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isTerminated() {
		return delegate.isTerminated();
	}

	/** {@inheritDoc} */
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return delegate.awaitTermination(timeout, unit);
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		delegate.close();
	}
}
