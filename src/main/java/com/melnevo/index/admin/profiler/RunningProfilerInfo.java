package com.melnevo.index.admin.profiler;

import com.melnevo.service.admin.profiler.EProfilerStatus;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.Duration;
import java.util.UUID;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Tracks a running profiler.
 *
 * @param id                   the profiler UUID.
 * @param profilerInfo         the profiler information.
 * @param lastHeartbeatTimestamp the timestamp of the last received heartbeat.
 * @param hasShutDown          true iff the profiler has shut down.
 * @param health               the health of the profiler.
 * @param failureMessage       optional message explaining the failure of the profiler.
 */
@IndexValueClass
public record RunningProfilerInfo(
		@JsonProperty
		UUID id,

		@JsonProperty
		ProfilerInfo profilerInfo,

		@JsonProperty
		long lastHeartbeatTimestamp,

		@JsonProperty
		boolean hasShutDown,

		@JsonProperty
		EProfilerHealth health,

		@Nullable
		@JsonProperty
		String failureMessage
) implements Serializable {

	/**
	 * A profiler with no heartbeat for more than 90 seconds is reported as offline.
	 */
	public static final Duration OFFLINE_THRESHOLD = Duration.ofSeconds(90);

	/**
	 * Returns the current status of the underlying profiler: shut down if {@link #hasShutDown} is set, offline if no
	 * heartbeat was received within {@link #OFFLINE_THRESHOLD}, and online otherwise.
	 */
	public EProfilerStatus getStatus() {
		// Shutdown wins over the heartbeat check, so a recently stopped profiler still reads as
		// shut down.
		if (hasShutDown) {
			return EProfilerStatus.SHUTDOWN;
		}

		// Compares the stored millisecond timestamp with the current time against the threshold.
		if (DurationUtils.hasElapsed(OFFLINE_THRESHOLD, lastHeartbeatTimestamp)) {
			return EProfilerStatus.OFFLINE;
		}

		return EProfilerStatus.ONLINE;
	}

	/**
	 * Returns a copy of this instance with the last heartbeat timestamp updated to the current time. Other properties,
	 * including the {@link #hasShutDown()} flag, are kept.
	 *
	 * @see #withShutdownNow()
	 */
	public RunningProfilerInfo withHeartbeatNow() {
		// A heartbeat keeps the shutdown flag, so a late heartbeat cannot revive a stopped profiler.
		return new RunningProfilerInfo(id, profilerInfo, DateTimeUtils.millisNow(), hasShutDown, health, failureMessage);
	}

	/**
	 * Returns a copy of this instance with the {@link #hasShutDown()} flag set, the last heartbeat timestamp updated to
	 * the current time, and the stopped timestamp updated to the current time.
	 *
	 * @see #withHeartbeatNow()
	 */
	public RunningProfilerInfo withShutdownNow() {
		// One timestamp feeds both the heartbeat and the stop time so they match exactly.
		long now = DateTimeUtils.millisNow();
		var newProfilerInfo = new ProfilerInfo(
				profilerInfo.processInformation().withStoppedAt(now),
				profilerInfo.profilerConfiguration());
		return new RunningProfilerInfo(id, newProfilerInfo, now, true, health, failureMessage);
	}

	/**
	 * Returns a copy of this instance with the given {@code profilerHealth} applied.
	 */
	public RunningProfilerInfo withHealth(EProfilerHealth profilerHealth) {
		return new RunningProfilerInfo(id, profilerInfo, lastHeartbeatTimestamp, hasShutDown, profilerHealth,
				failureMessage);
	}

	/**
	 * Returns a copy of this instance with the given {@code failureMessage} applied and the health set to critical. A
	 * null message leaves this instance's values unchanged.
	 */
	public RunningProfilerInfo withFailure(String failureMessage) {
		// A null message leaves both health and message untouched rather than clearing them.
		return new RunningProfilerInfo(id, profilerInfo, lastHeartbeatTimestamp, hasShutDown,
				failureMessage == null ? health : EProfilerHealth.CRITICAL, failureMessage == null ? this.failureMessage : failureMessage);
	}

	/**
	 * Returns a copy with the specified identifier
	 */
	public RunningProfilerInfo withId(UUID id) {
		return new RunningProfilerInfo(id, profilerInfo, lastHeartbeatTimestamp, hasShutDown, health, failureMessage);
	}

	/**
	 * Creates a new {@link RunningProfilerInfo} for a profiler that has just been registered.
	 */
	public static RunningProfilerInfo makeNewlyRegistered(ProcessInformation processInformation,
														  ProfilerConfiguration profilerConfiguration) {
		// Each registration gets a fresh random identifier.
		UUID profilerId = UUID.randomUUID();
		return new RunningProfilerInfo(
				profilerId,
				new ProfilerInfo(processInformation, profilerConfiguration),
				DateTimeUtils.millisNow(),
				false,
				EProfilerHealth.OK,
				null);
	}
}
