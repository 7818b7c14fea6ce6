package com.melnevo.core.cdi.scope;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * An executor service that decorates each task in the submitting thread before handing it to the delegate, e.g. to
 * carry thread-bound state of the submitting thread into the task.
 */
public class ContextPropagatingExecutorService extends AbstractExecutorService {

	/** The executor running the tasks. */
	private final ExecutorService delegate;

	/** Decorates a task; called in the submitting thread. */
	private final UnaryOperator<Runnable> decorator;

	/** Constructor. */
	public ContextPropagatingExecutorService(ExecutorService delegate, UnaryOperator<Runnable> decorator) {
		this.delegate = delegate;
		this.decorator = decorator;
	}

	@Override
	public void execute(Runnable command) {
		delegate.execute(decorator.apply(command));
	}

	@Override
	public void shutdown() {
		delegate.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		return delegate.shutdownNow();
	}

	@Override
	public boolean isShutdown() {
		return delegate.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return delegate.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return delegate.awaitTermination(timeout, unit);
	}
}
