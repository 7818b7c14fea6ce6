package com.melnevo.index.utils;

import com.melnevo.core.runtime.api.ProcessIdManager;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Detects differing system clocks of the processes of a cluster: each process regularly publishes its current time,
 * and every process warns when a received time deviates from its own clock by more than {@link #MAXIMUM_DRIFT}.
 */
public final class ClockDriftDetector {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The channel on which the times are published. */
	private static final String CHANNEL = "clock-drift-detection";

	/** How often the time is published. */
	private static final Duration PUBLISH_INTERVAL = Duration.ofMinutes(1);

	/** The largest deviation of clocks that is tolerated (including the delivery time of messages). */
	public static final Duration MAXIMUM_DRIFT = Duration.ofSeconds(30);

	private ClockDriftDetector() {
		// utility class
	}

	/** Starts publishing the time of this process and checking the times of the other processes. */
	public static void setup(IMessageBroker messageBroker) {
		String ownProcessId = ProcessIdManager.getProcessId();
		messageBroker.registerListener(CHANNEL, message -> checkMessage(message, ownProcessId));
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "Clock drift detection");
			thread.setDaemon(true);
			return thread;
		});
		executor.scheduleAtFixedRate(
				() -> messageBroker.sendMessage(CHANNEL, System.currentTimeMillis() + " " + ownProcessId), 0,
				PUBLISH_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
	}

	/** Checks a message "timestamp processId" of another process against the own clock. */
	private static void checkMessage(String message, String ownProcessId) {
		int separator = message.indexOf(' ');
		if (separator < 0 || message.substring(separator + 1).equals(ownProcessId)) {
			return;
		}
		try {
			long drift = System.currentTimeMillis() - Long.parseLong(message.substring(0, separator));
			if (Math.abs(drift) > MAXIMUM_DRIFT.toMillis()) {
				LOGGER.warn("The system clock of process {} differs by {} ms from the clock of this process {}. "
						+ "Please synchronize the clocks of all machines.", message.substring(separator + 1), drift,
						ownProcessId);
			}
		} catch (NumberFormatException e) {
			LOGGER.warn("Ignoring invalid clock drift message: {}", message);
		}
	}
}
