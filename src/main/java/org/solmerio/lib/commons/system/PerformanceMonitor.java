package org.solmerio.lib.commons.system;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;

/** Measures the time an operation takes: the elapsed wall-clock time or the CPU time of the current thread. */
public final class PerformanceMonitor {

	/** Whether the CPU time of the current thread is measured instead of the wall-clock time. */
	private final boolean measureCpuTime;

	/** The start time in nanoseconds. */
	private final long startNanos;

	private PerformanceMonitor(boolean measureCpuTime) {
		this.measureCpuTime = measureCpuTime;
		this.startNanos = currentNanos();
	}

	/** Creates and starts a monitor; with measureCpuTime it measures the CPU time of the current thread. */
	public static PerformanceMonitor create(boolean measureCpuTime) {
		return new PerformanceMonitor(measureCpuTime);
	}

	/** Returns the time passed since the monitor was created, in milliseconds. */
	public long stop() {
		return TimeUnit.NANOSECONDS.toMillis(currentNanos() - startNanos);
	}

	private long currentNanos() {
		if (measureCpuTime) {
			ThreadMXBean threads = ManagementFactory.getThreadMXBean();
			return threads.getCurrentThreadCpuTime();
		}
		return System.nanoTime();
	}
}
