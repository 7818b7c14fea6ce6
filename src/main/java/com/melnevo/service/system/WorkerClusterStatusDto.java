package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * DTO for the status of all workers of the same cluster as well as the shared cluster state.
 */
public record WorkerClusterStatusDto(@JsonProperty String processId, @JsonProperty int jobQueueSize,
									 @JsonProperty Map<EWorkerLane, WorkerLaneStatusDto> lanes) {

	static WorkerClusterStatusDto of(WorkerClusterStatus clusterStatus) {
		// Every lane value gets an entry, even if it has no workers, so clients always see the
		// full set of lanes.
		Map<EWorkerLane, WorkerLaneStatusDto> lanes = new EnumMap<>(EWorkerLane.class);
		for (EWorkerLane lane : EWorkerLane.values()) {
			lanes.put(lane, WorkerLaneStatusDto.of(clusterStatus.getLaneStatus(lane)));
		}
		return new WorkerClusterStatusDto(clusterStatus.getProcessId(), clusterStatus.getJobQueueSize(), lanes);
	}

	/**
	 * Returns all cluster workers as an iterable.
	 */
	public Iterable<WorkerStatusDto> getAllWorkers() {
		// A new stream is built on each iteration, so the Iterable can be looped over more than
		// once.
		return () -> lanes.values().stream().map(WorkerLaneStatusDto::workers).flatMap(Collection::stream).iterator();
	}
}
