package com.melnevo.service.admin.profiler;

import java.io.Serializable;
import java.time.Duration;
import java.util.UUID;

import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Instances of this class are used for storing information about running profilers.
 *
 * @param id                      UUID of the profiler.
 * @param profilerInfo            information about a profiler.
 * @param lastHeartbeatTimestamp  timestamp of the last received heartbeat from this profiler.
 * @param hasShutDown             flag if the profiler gracefully shut down.
 */
@IndexValueClass
public record RunningProfilerInfo(UUID id, ProfilerInfo profilerInfo, long lastHeartbeatTimestamp, boolean hasShutDown)
		implements Serializable {

	/**
	 * Duration since last heartbeat after which the profiler is considered offline.
	 */
	private final static Duration OFFLINE_THRESHOLD = Duration.ofSeconds(90);

	/**
	 * Returns the profiler status.
	 */
	public EProfilerStatus getStatus() {
		if (hasShutDown) {
			return EProfilerStatus.SHUTDOWN;
		}
		if (DurationUtils.elapsed(OFFLINE_THRESHOLD, lastHeartbeatTimestamp)) {
			return EProfilerStatus.OFFLINE;
		}
		return EProfilerStatus.ONLINE;
	}

}
