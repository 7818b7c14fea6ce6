/*
 * Samples, on its own daemon thread, how many bytes each registered thread has allocated, and
 * keeps the largest value seen per thread. The constructor checks for JVM support, switches
 * allocation counting on and starts the thread. Callers register a thread id with startRecording
 * and later read getMaxMemoryBytes. All access to the shared map goes through synchronized methods
 * on this object, so sampling and callers never interleave.
 */
package org.solmerio.engine.index.run.performance;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.concurrent.ThreadUtils;

public class ThreadMemoryMonitor extends Thread implements IThreadMemoryMonitor {

	private final ThreadMXBean threadMxBean;

	private final Map<Long, Long> maxMemoryBytesByThreadId = new HashMap<>();

	private final long monitoringIntervalMilliSeconds;

	public ThreadMemoryMonitor(long monitoringIntervalMilliSeconds) throws UnsupportedOperationException {
		this.monitoringIntervalMilliSeconds = monitoringIntervalMilliSeconds;

		java.lang.management.ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
		// Only the com.sun.management variant of the bean can report per-thread allocation, so any
		// other bean is rejected.
		if (!(threadMxBean instanceof ThreadMXBean && ((ThreadMXBean) threadMxBean).isThreadAllocatedMemorySupported())) {
			throw new UnsupportedOperationException("Thread memory monitoring is not supported!");
		}

		this.threadMxBean = (ThreadMXBean) threadMxBean;
		if (!this.threadMxBean.isThreadAllocatedMemoryEnabled()) {
			this.threadMxBean.setThreadAllocatedMemoryEnabled(true);
		}

		setDaemon(true);
		setName("Memory monitoring thread");
		// The thread starts here, so the sampling loop runs from construction on.
		start();

	}

	@Override
	public void run() {
		while (true) {
			updateThreadMemory();
			ThreadUtils.sleep(monitoringIntervalMilliSeconds);
		}
	}

	private synchronized void updateThreadMemory() {
		// Only registered threads are sampled; the bean's array answer lines up index by index
		// with these ids.
		long[] ids = maxMemoryBytesByThreadId.keySet().stream().mapToLong(x -> x).toArray();
		long[] memory = threadMxBean.getThreadAllocatedBytes(ids);

		for (int i = 0; i < ids.length; i++) {
			// Taking the maximum keeps an earlier reading if a later one is smaller, e.g. -1 once
			// a thread has ended.
			maxMemoryBytesByThreadId.merge(ids[i], memory[i], Math::max);
		}
	}

	@Override
	public synchronized void startRecording(long threadId) {
		// we start from 0 because we don't know how much it is yet
		maxMemoryBytesByThreadId.put(threadId, 0L);
	}

	@Override
	public synchronized long getMaxMemoryBytes(long threadId) {
		// Gives the value from the last sample, so it is 0 both for unregistered ids and before
		// the first sample after registration.
		return maxMemoryBytesByThreadId.getOrDefault(threadId, 0L);
	}
}
