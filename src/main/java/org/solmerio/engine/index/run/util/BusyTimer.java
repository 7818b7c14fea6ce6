package org.solmerio.engine.index.run.util;

import com.google.common.annotations.VisibleForTesting;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Manages and tracks the busy/waiting phases of a worker
 */
public class BusyTimer {

	/**
	 * Time in nanoseconds for which the utilization is measured This is hardcoded to 10 seconds.
	 */
	private static final long OBSERVED_DURATION_NANOS = 10_000_000_000L;

	/** List of busy and waiting phase durations */
	@VisibleForTesting
	Deque<Long> phaseDurations = new LinkedList<>();

	/** Indicator if last phase was busy */
	private boolean lastIsBusy = false;

	/** Whether the current phase is a busy phase. */
	private boolean isInBusyPhase = false;

	/** Total duration in busy phases within {@link #OBSERVED_DURATION_NANOS} */
	@VisibleForTesting
	long busyTimeNanos = 0;

	/** Total duration in waiting phases within {@link #OBSERVED_DURATION_NANOS} */
	@VisibleForTesting
	long waitingTimeNanos = 0;

	/** Start time of latest busy or waiting phase */
	private long currentStartTimeNanos = 0;

	/** Constructor */
	public BusyTimer() {
		// Only records the start time. With no earlier start, no duration is stored.
		storeTimeAndUpdate();
	}

	/**
	 * Calculates busy utilization over past times. This is the ratio of the
	 * times in busy phases over the sum of the times in busy and waiting phases
	 */
	public double getUtilization() {
		// Closes the running phase up to now, so the current phase counts toward utilization.
		this.storeTimeAndUpdate();

		long overallNanos = busyTimeNanos + waitingTimeNanos;
		// Returns 0 before any time has been recorded.
		if (overallNanos == 0) {
			return 0;
		}
		return ((double) busyTimeNanos) / overallNanos;
	}

	/** Begin a busy phase. */
	public void beginBusyPhase() {
		storeTimeAndUpdate();
		isInBusyPhase = true;
	}

	/** Begin a waiting phase. */
	public void beginWaitingPhase() {
		storeTimeAndUpdate();
		isInBusyPhase = false;
	}

	/**
	 * Stores the time since the last change to {@link #isInBusyPhase} as a new
	 * entry in {@link #phaseDurations}. If the latest entry in the phase
	 * durations has the same state as the current phase, then this entry will
	 * be incremented by the time since the latest start time. If no positive
	 * start time has been recorded yet, no time will be added. After the new
	 * entry is updated and stored in {@link #phaseDurations},
	 * {@link #updateBusyAndWaitingTimes} will be called to update the
	 * utilization times.
	 */
	private synchronized void storeTimeAndUpdate() {
		long currentEndTime = getCurrentTime();

		if (currentStartTimeNanos > 0) {
			long elapsedTime = currentEndTime - currentStartTimeNanos;
			// Entries must alternate between busy and waiting, so time in the same state extends
			// the head entry. Example: 3 s busy, then a query 2 s later still busy, makes the head
			// 5 s.
			if (isInBusyPhase == lastIsBusy && !phaseDurations.isEmpty()) {
				// Increment duration of last phase which has the same state (busy or waiting)
				phaseDurations.addFirst(elapsedTime + phaseDurations.pollFirst());
			} else if (elapsedTime > 0) {
				// Add new entry for this phase
				// Only add if the elapsed time is greater than 0
				phaseDurations.addFirst(elapsedTime);
				// Also store current state
				lastIsBusy = isInBusyPhase;
			}
		}

		currentStartTimeNanos = currentEndTime;

		updateBusyAndWaitingTimes();
	}

	/**
	 * Updates {@link #busyTimeNanos} and {@link #waitingTimeNanos}. This method
	 * iterates over the phase durations stored in {@link #phaseDurations}.
	 * Beginning with the latest phase and moving to previous phases, the
	 * respective durations are added to busyTimeNanos or waitingTimeNanos. If
	 * the maximum time of {@value #OBSERVED_DURATION_NANOS} is reached, the
	 * remaining durations are removed from {@link #phaseDurations}.
	 * Durations of 0 or below will be removed as well. This order is
	 * chosen to maintain the most recent times stored in the list.
	 */
	private synchronized void updateBusyAndWaitingTimes() {
		long busyTimeNanos = 0;
		long waitingTimeNanos = 0;

		Iterator<Long> durationIterator = phaseDurations.iterator();
		// The head is the most recent phase, in state lastIsBusy. Because entries alternate, the
		// state flips with each older entry.
		boolean isBusy = lastIsBusy;
		while (durationIterator.hasNext()) {
			// Example with a 10 s window and entries busy 4 s, waiting 5 s, busy 3 s: the last
			// entry counts only 1 s, giving busy 5 s, waiting 5 s and utilization 0.5. The stored
			// 3 s entry itself stays unchanged.
			long remainingTime = OBSERVED_DURATION_NANOS - waitingTimeNanos
					- busyTimeNanos;
			long currentPhaseDuration = Math.min(durationIterator.next(), remainingTime);

			// Once the window is full, the remaining time is 0, so every older entry is removed.
			if (currentPhaseDuration <= 0) {
				durationIterator.remove();
				continue;
			}

			if (isBusy) {
				busyTimeNanos += currentPhaseDuration;
			} else {
				waitingTimeNanos += currentPhaseDuration;
			}
			isBusy = !isBusy;
		}
		this.busyTimeNanos = busyTimeNanos;
		this.waitingTimeNanos = waitingTimeNanos;
	}

	/** Wrapper for accessing the current time. */
	protected long getCurrentTime() {
		// Overridable so tests can control the time.
		return System.nanoTime();
	}
}
