package com.melnevo.core.concurrency;

import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.cdi.scope.BuiltInScopeUtils;
import com.melnevo.core.cdi.scope.CustomScopeExtensionBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.lib.commons.concurrent.MoreExecutors;
import org.solmerio.lib.commons.system.SystemProperties;
import org.jspecify.annotations.NonNull;

/**
 * Provides convenience methods for creating wrapped executor services.
 */
public class WrappedExecutorServiceProducer {

	/**
	 * @see Executors#newFixedThreadPool(int)
	 */
	public static @NonNull ExecutorService newFixedThreadPool(int nThreads) {
		return wrap(Executors.newFixedThreadPool(nThreads));
	}

	/**
	 * @see ThreadPoolExecutor
	 */
	public static @NonNull ExecutorService newFixedThreadPoolWithMetrics(String poolName, int nThreads) {
		// Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
		// beyond nThreads. Excess tasks queue instead of being rejected, and the queued-tasks
		// gauge can grow without limit.
		return withMetrics(poolName,
				new ThreadPoolExecutor(nThreads, nThreads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()));
	}

	/**
	 * @see MoreExecutors#newPrioritizingFixedThreadPool(int)
	 */
	public static @NonNull ExecutorService newPrioritizingFixedThreadPoolWithMetrics(String poolName, int nThreads) {
		return withMetrics(poolName, MoreExecutors.newPrioritizingFixedThreadPool(nThreads));
	}

	/**
	 * @see Executors#newSingleThreadExecutor()
	 */
	public static @NonNull ExecutorService newSingleThreadPool() {
		return wrap(Executors.newSingleThreadExecutor());
	}

	/**
	 * Wraps the given thread pool.
	 */
	public static @NonNull ExecutorService wrap(ExecutorService executorService) {
		// The wrappers are applied from the inside out: MelnevoLogAppender is innermost and
		// CustomScopeExtensionBase is outermost, so reordering them changes which context is
		// applied around each task first.
		return CustomScopeExtensionBase.wrap(BuiltInScopeUtils.wrap(ScopedSeContainer.wrap(
				SystemProperties.wrap(MelnevoLogAppender.wrap(executorService)))));
	}

	private static @NonNull ExecutorService withMetrics(String poolName, ThreadPoolExecutor pool) {
		// The raw pool is registered for the gauges, because only ThreadPoolExecutor exposes
		// active count, queue and maximum size. Tasks, however, go through the wrapped pool.
		return ThreadPoolMetrics.register(poolName, pool, wrap(pool));
	}
}
