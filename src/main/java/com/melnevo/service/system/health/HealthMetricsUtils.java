package com.melnevo.service.system.health;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helper class for retrieving health metrics from the {@link WorkerIndex}. */
public final class HealthMetricsUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the current worker load (1.0 = 100%) of the given worker lane.
	 */
	public static double getWorkerLoad(IndexLayer indexLayer, EWorkerLane workerLane) throws StorageException {
		WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		List<WorkerClusterStatus> statuses = workerIndex.getWorkerClusterStatusAccess().listAll();

		// the number of threads for the given worker lane
		int workerThreadCount = statuses.stream()
				.map(workerClusterStatus -> workerClusterStatus.getLaneStatus(workerLane))
				.mapToInt(WorkerClusterStatus.WorkerLaneStatus::getWorkerCount).sum();

		// sum of the utilizaion per threads for the given worker lane
		double utilizationSum = statuses.stream()
				.map(workerClusterStatus -> workerClusterStatus.getLaneStatus(workerLane))
				.mapToDouble(WorkerClusterStatus.WorkerLaneStatus::getWorkerLoad).sum();

		// Math.max guards the empty case: with no statuses or zero threads the divisor becomes 1
		// and the load is 0.0 rather than NaN. Example: loads 0.5 and 1.0 over 2 threads give
		// 0.75.
		return utilizationSum / Math.max(1, workerThreadCount);
	}
	/**
	 * Returns the total number of worker threads of the given lane summed over all cluster
	 * statuses; 0 if there are none.
	 */
	public static int getWorkerCount(IndexLayer indexLayer,EWorkerLane workerLane) throws StorageException {
		WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		List<WorkerClusterStatus> statuses = workerIndex.getWorkerClusterStatusAccess().listAll();

		// the number of threads for the given worker lane
		return statuses.stream()
				.map(workerClusterStatus -> workerClusterStatus.getLaneStatus(workerLane))
				.mapToInt(WorkerClusterStatus.WorkerLaneStatus::getWorkerCount).sum();
	}

	/**
	 * Collects a worker runtime (in seconds) indicating how long a worker is working on a single request. Returns a
	 * map where the first key is the cluster, the second is the worker name and the double is the runtime.
	 */
	public static TwoDimHashMap<String, String, Double> collectWorkerRuntime(IndexLayer indexLayer) {
		// Storage failures are logged and swallowed so a health query never fails; the caller then
		// gets an empty map.
		try {
			WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
			List<WorkerClusterStatus> statuses = workerIndex.getWorkerClusterStatusAccess().listAll();
			return collectWorkerRuntimeByClusterStatuses(statuses);
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve worker runtime metrics.", e);
		}
		return new TwoDimHashMap<>();
	}

	/**
	 * Builds the map keyed by process id, then worker id, holding each thread's runtime in
	 * seconds.
	 */
	private static TwoDimHashMap<String, String, Double> collectWorkerRuntimeByClusterStatuses(List<WorkerClusterStatus> statuses) {
		TwoDimHashMap<String, String, Double> result = new TwoDimHashMap<>();

		for (WorkerClusterStatus status : statuses) {
			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : status.getThreadStatusesForAllLanes()) {

				double runtime = getRuntime(threadStatus);

				// A second thread with the same process and worker id overwrites the earlier
				// value.
				result.putValue(status.getProcessId(), threadStatus.getWorkerId(), runtime);
			}
		}

		return result;
	}

	/**
	 * Idle threads report 0.0. For busy threads, toSeconds truncates, so a thread started 1999 ms
	 * ago reports 1.0 and one started 999 ms ago reports 0.0.
	 */
	private static double getRuntime(WorkerClusterStatus.WorkerThreadStatus threadStatus) {
		double runtime = 0.0;
		if (threadStatus.getRunState() != WorkerClusterStatus.WorkerThreadStatus.EWorkerThreadRunStatus.IDLE) {
			runtime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - threadStatus.getStartTimestamp());
		}
		return runtime;
	}

	/**
	 * Throws even on reflective instantiation, since this class only holds static helpers.
	 */
	private HealthMetricsUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
