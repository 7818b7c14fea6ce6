/*
 * Registers named ThreadPoolExecutors in a static map and publishes Prometheus metrics for them:
 * one task-duration histogram labelled by pool name, and three gauges whose callbacks read live
 * values from every registered pool on each scrape. register stores the raw pool under its name,
 * then returns the separately supplied executor service wrapped so each Callable or Runnable it
 * runs is timed into that pool's histogram series. The gauges read the raw pool while timing
 * happens on the wrapper, so callers must pass the same underlying pool in both arguments.
 */
package com.melnevo.core.concurrency;

import io.prometheus.metrics.core.datapoints.DistributionDataPoint;
import io.prometheus.metrics.core.datapoints.Timer;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.core.metrics.Histogram;
import io.prometheus.metrics.model.snapshots.Unit;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.ToIntFunction;

import org.solmerio.lib.commons.concurrent.TaskWrappingExecutorService;
import org.solmerio.lib.commons.concurrent.WrappedCallable;
import org.solmerio.lib.commons.concurrent.WrappedRunnable;
import org.jspecify.annotations.NonNull;

/**
 * Provides standardized metrics for thread pools
 */
final class ThreadPoolMetrics {

	/**
	 * Label by which thread pool metrics are distinguished if multiple thread pools are used.
	 */
	private static final String POOL_LABEL = "pool";

	/**
	 * Shared by register and all gauge callbacks; ConcurrentHashMap lets a scrape iterate while
	 * another thread registers a pool.
	 */
	private static final Map<String, ThreadPoolExecutor> POOLS_BY_NAME = new ConcurrentHashMap<>();

	/**
	 * Bucket bounds are in seconds, converted by durationToSeconds, so 100 ms becomes 0.1 and 10
	 * minutes becomes 600.0.
	 */
	private static final Histogram TASK_DURATION = Histogram.builder()
			.name("thread_pool_task_duration_seconds")
			.help("Duration of the tasks executed by the thread pool.")
			.labelNames(POOL_LABEL)
			.unit(Unit.SECONDS)
			.classicUpperBounds(durationToSeconds(
					Duration.ofMillis(100),
					Duration.ofMillis(500),
					Duration.ofSeconds(1),
					Duration.ofSeconds(2),
					Duration.ofSeconds(5),
					Duration.ofSeconds(10),
					Duration.ofSeconds(30),
					Duration.ofMinutes(1),
					Duration.ofMinutes(2),
					Duration.ofMinutes(5),
					Duration.ofMinutes(10)
			))
			.register();

	static {
		// The gauges are registered once with the class; each callback reports the pools present
		// at scrape time, so pools registered later appear without registering the gauges again.
		registerGauge("thread_pool_active_threads",
				"Approximate number of threads currently executing a task.",
				ThreadPoolExecutor::getActiveCount);

		registerGauge("thread_pool_queued_tasks",
				"Number of tasks waiting for a free thread.",
				pool -> pool.getQueue().size());

		registerGauge("thread_pool_max_threads",
				"Maximum number of threads, that is, of tasks executing in parallel.",
				ThreadPoolExecutor::getMaximumPoolSize);
	}

	private ThreadPoolMetrics() {
	}

	static ExecutorService register(String poolName, ThreadPoolExecutor pool, ExecutorService wrappedPool) {
		// putIfAbsent checks and inserts atomically, so of two concurrent registrations under one
		// name exactly one succeeds and the first pool stays registered.
		ThreadPoolExecutor existingPool = POOLS_BY_NAME.putIfAbsent(poolName, pool);
		if (existingPool != null) {
			throw new IllegalStateException("A thread pool named " + poolName + " is already registered.");
		}
		// The labelled data point is resolved once per pool here, not on every task.
		return new TaskWrappingExecutorService(wrappedPool,
				new TimingWrapper(TASK_DURATION.labelValues(poolName)));
	}

	private static void registerGauge(String name, String help, ToIntFunction<ThreadPoolExecutor> value) {
		GaugeWithCallback.builder()
				.name(name)
				.help(help)
				.labelNames(POOL_LABEL)
				.callback(callback ->
						POOLS_BY_NAME.forEach((poolName, pool) ->
								callback.call(value.applyAsInt(pool), poolName)))
				.register();
	}

	/**
	 * Helper method since {@link Duration} does not provide a method to convert to double or BigDecimal.
	 *
	 * @param durations The durations to convert to seconds.
	 * @return The durations converted to seconds with milliseconds precision.
	 */
	private static double[] durationToSeconds(Duration... durations) {
		// toMillis drops sub-millisecond precision before dividing, so 1500 ms yields 1.5.
		return Arrays.stream(durations)
				.mapToDouble(duration -> (duration.toMillis() / 1_000.0))
				.toArray();
	}

	private record TimingWrapper(DistributionDataPoint duration) implements TaskWrappingExecutorService.Wrapper {

		@Override
		public <T> @NonNull WrappedCallable<T> wrap(@NonNull Callable<T> callable) {
			return new TimedCallable<>(callable, duration);
		}

		@Override
		public @NonNull WrappedRunnable wrap(@NonNull Runnable runnable) {
			return new TimedRunnable(runnable, duration);
		}
	}

	private record TimedRunnable(Runnable delegate, DistributionDataPoint duration) implements WrappedRunnable {
		@Override
		public void run() {
			// Closing the timer records the elapsed time even when the delegate throws, so failing
			// tasks are also counted.
			try (Timer ignored = duration.startTimer()) {
				delegate.run();
			}
		}

		@Override
		public @NonNull Runnable getWrapped() {
			return delegate;
		}
	}

	private record TimedCallable<T>(Callable<T> delegate, DistributionDataPoint duration)
			implements WrappedCallable<T> {

		@Override
		public T call() throws Exception {
			try (Timer ignored = duration.startTimer()) {
				return delegate.call();
			}
		}

		@Override
		public Callable<T> getWrapped() {
			return delegate;
		}
	}
}
