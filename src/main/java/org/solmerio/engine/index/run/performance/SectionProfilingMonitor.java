package org.solmerio.engine.index.run.performance;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.step.IProfilingMonitor;

/**
 * Profiling monitor that sums up the time spent in named sections.
 */
public class SectionProfilingMonitor implements IProfilingMonitor {

	/**
	 * Used to warn about unmatched or repeated start and stop events.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Start times of sections for which we received the start event, but not the stop event yet.
	 */
	private final Map<String, Long> startNanoTimes = new HashMap<>();

	/**
	 * Total nanoseconds per section; insertion order keeps sections in first-finished order.
	 */
	private final Map<String, Long> spentNanoTimes = new LinkedHashMap<>();

	@Override
	public void startProfiling(String sectionName) {
		synchronized (startNanoTimes) {
			if (startNanoTimes.containsKey(sectionName)) {
				LOGGER.warn("Had start profiling event twice for section " + sectionName);
			}
			// A repeated start overwrites the earlier start time, so only the later interval is
			// counted.
			startNanoTimes.put(sectionName, System.nanoTime());
		}
	}

	@Override
	public void stopProfiling(String sectionName) {
		Long startTime;
		// Removing under the lock makes each start pair with at most one stop.
		synchronized (startNanoTimes) {
			startTime = startNanoTimes.remove(sectionName);
		}

		if (startTime == null) {
			LOGGER.warn("Stopped profiling for a section that was not even started: " + sectionName);
			return;
		}


		// Time is measured outside the lock to keep the critical section short.
		long time = System.nanoTime() - startTime;
		synchronized (spentNanoTimes) {
			spentNanoTimes.merge(sectionName, time, Long::sum);
		}
	}

	/**
	 * Reads spentNanoTimes without its lock, so it should only run once profiling has finished.
	 */
	public void appendToEntry(PerformanceDetailEntry performanceEntry) {
		for (Map.Entry<String, Long> entry : spentNanoTimes.entrySet()) {
			// nanoseconds to milliseconds, rounded
			performanceEntry.addSectionTime(entry.getKey(), Math.round(entry.getValue() / 1e6));
		}
	}
}
