/*
 * Builds a JSON snapshot of one worker lane from a cluster status. Capacity is the lane's worker
 * count, utilization is the worker load divided by that count, and each thread becomes a
 * WorkerStatusDto. A thread that supports another worker is shown with that worker's job data,
 * while a primary worker carries the number of threads supporting it.
 */
package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;

/**
 * DTO for displaying the status of a single worker lane.
 */
public record WorkerLaneStatusDto(@JsonProperty EWorkerLane lane,
                                  @JsonProperty List<WorkerStatusDto> workers,
                                  @JsonProperty int capacity,
                                  @JsonProperty double utilization) {

	public static WorkerLaneStatusDto of(WorkerClusterStatus.WorkerLaneStatus laneStatus) {
		int capacity = laneStatus.getWorkerCount();
		// Dividing by at least 1 avoids a division by zero when a lane reports no workers.
		double utilization = laneStatus.getWorkerLoad() / Math.max(1, capacity);
		return new WorkerLaneStatusDto(laneStatus.getLane(), getLaneWorkers(laneStatus), capacity, utilization);
	}

	private static List<WorkerStatusDto> getLaneWorkers(WorkerClusterStatus.WorkerLaneStatus laneStatus) {
		List<WorkerStatusDto> laneWorkers = new ArrayList<>();
		// The first pass indexes every thread by worker id and counts supporters per supported id,
		// so the second pass can resolve helpers no matter in which order threads are listed.
		Map<String, WorkerClusterStatus.WorkerThreadStatus> threadStatusByWorkerId = new HashMap<>();
		CounterSet<String> supportersByWorkerId = new CounterSet<>();
		for (WorkerClusterStatus.WorkerThreadStatus threadStatus : laneStatus.getThreadStatuses()) {
			threadStatusByWorkerId.put(threadStatus.getWorkerId(), threadStatus);
			if (threadStatus.getSupportedWorker() != null) {
				supportersByWorkerId.inc(threadStatus.getSupportedWorker());
			}
		}
		for (WorkerClusterStatus.WorkerThreadStatus threadStatus : laneStatus.getThreadStatuses()) {
			// A thread with no supported worker is a primary worker, and its extra-worker count is
			// the number of threads naming its id as supported.
			if (threadStatus.getSupportedWorker() == null) {
				WorkerStatusDto workerStatus =
						new WorkerStatusDto(threadStatus, supportersByWorkerId.getValue(threadStatus.getWorkerId()));
				laneWorkers.add(workerStatus);
			} else {
				// A supporting thread takes its job data from the status of the worker it helps,
				// looked up in this lane's threads only.
				WorkerStatusDto supportingWorkerStatus = new WorkerStatusDto(threadStatus,
						threadStatusByWorkerId.get(threadStatus.getSupportedWorker()));
				laneWorkers.add(supportingWorkerStatus);
			}
		}
		return laneWorkers;
	}
}
