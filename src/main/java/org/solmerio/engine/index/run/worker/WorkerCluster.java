package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.IndexRunnableBase;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.runtime.impl.scheduling.SchedulingData;
import org.solmerio.engine.index.run.shutdown.ShutdownManagerAwareThread;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ExecutorServiceParallelTaskExecutor;

/**
 * Controls all local worker threads that execute jobs asynchronously.
 */
public class WorkerCluster extends IndexRunnableBase {

	/** Maximum time to wait for worker threads to shutdown */
	private static final long MAX_RESTART_WAIT_MILLIS = 1000;

	/** Logger for info messages. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Number of worker threads to start. */
	private final int numWorkers;

	/** Number of worker threads for lightweight jobs to start. */
	private final int numLightweightWorkers;

	/** The CDI container that creates the privileged triggers. */
	private final ScopedSeContainer cdiContainer;

	/** The executor for the parallel tasks of the executed steps, shared by all workers. */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/** Configuration */
	private final InstanceConfiguration instanceConfiguration;

	/** Worker threads */
	private final List<WorkerThread> workers = new ArrayList<>();
	/**
	 * Stays null until startDemons runs, and toString relies on it being set.
	 */
	private SchedulingData schedulingData;

	/** ID of this process. */
	private final String processId;

	/** Constructor. */
	public WorkerCluster(int numWorkers, int numLightweightWorkers, InstanceConfiguration instanceConfiguration,
			String processId, ScopedSeContainer cdiContainer) {
		this.numWorkers = numWorkers;
		this.numLightweightWorkers = numLightweightWorkers;
		this.instanceConfiguration = instanceConfiguration;
		this.processId = processId;
		this.cdiContainer = cdiContainer;
		// The tasks run bound to the CDI container, like the workers that submit them.
		this.parallelTaskExecutor = new ExecutorServiceParallelTaskExecutor(
				ScopedSeContainer.wrap(Executors.newCachedThreadPool(runnable -> {
					Thread thread = new Thread(runnable, "Melnevo Worker Task");
					thread.setDaemon(true);
					return thread;
				})));
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		// The id generator and the scheduling data are created on every start and shared by all
		// workers of this cluster.
		DurableIdGenerator idGenerator = workerIndex.createJobAndDeltaIdGenerator();
		Map<EWorkerLane, Integer> workerCount = new EnumMap<>(EWorkerLane.class);
		workerCount.put(EWorkerLane.DEFAULT, numWorkers);
		workerCount.put(EWorkerLane.LIGHTWEIGHT, numLightweightWorkers);
		schedulingData = new SchedulingData(indexLayer, idGenerator, workerCount);
		WorkerClusterStatus status = new WorkerClusterStatus(processId);

		// For example, process ID "node" with three workers gives "node-0", "node-1" and "node-2";
		// lightweight workers are named "node-lightweight-0" and so on.
		for (int i = 0; i < numWorkers + numLightweightWorkers; i++) {
			EWorkerLane lane = EWorkerLane.DEFAULT;
			String workerId = processId + "-" + i;
			if (i >= numWorkers) {
				lane = EWorkerLane.LIGHTWEIGHT;
				workerId = processId + "-lightweight-" + (i - numWorkers);
			}
			// A worker whose construction throws is logged and skipped while the rest still start,
			// so fewer than numWorkers may run.
			try {
				// Worker sleep / wakeup logic
				WorkerThread worker = new WorkerThread(workerId, lane, status, instanceConfiguration, indexLayer,
						lockProvider, schedulingData, idGenerator, cdiContainer, parallelTaskExecutor,
						this::wakeUpIdleWorkers);
				workers.add(worker);
			} catch (StorageException e) {
				LOGGER.fatal("Failed to start worker: " + e.getMessage(), e);
			}
		}

		// Threads start only after all are built, so the wake-up callback, which iterates this
		// list, never runs while it is still being filled.
		workers.forEach(Thread::start);
	}

	/** Restarts all workers. */
	public void restart() {
		LOGGER.info("Restart of worker cluster requested");

		// Old workers stop before the list is cleared. startDemons then also replaces the id
		// generator and the scheduling data.
		stopWorkers();

		workers.clear();
		startDemons();
	}

	/** Terminates all worker threads */
	private void stopWorkers() {
		// All workers are asked to exit first so their shutdowns overlap. Each join then waits at
		// most 1000 ms, so eight stuck workers can take up to 8 s.
		workers.forEach(ShutdownManagerAwareThread::prepareExit);
		for (WorkerThread worker : workers) {
			try {
				worker.join(MAX_RESTART_WAIT_MILLIS);
			} catch (InterruptedException e) {
				// if we get interrupted while joining, we continue anyway
			}

			if (worker.isAlive()) {
				LOGGER.warn("Had to stop worker that did not complete upon request!");
				// this should never happen, but to be safe
				// against an endless loop, we have to stop it
				worker.stop();
			}
		}
	}

	/** Returns the scheduling data for the worker. */
	public SchedulingData getSchedulingData() {
		return schedulingData;
	}

	/**
	 * Wakes up all the workers. This might cause some of them to go back into a "sleep immediately again" state, but
	 * this is acceptable in this case for simplicity.
	 */
	private void wakeUpIdleWorkers() {
		workers.forEach(WorkerThread::interruptIfPossible);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Worker cluster (queue size: " + schedulingData.getOverallJobQueueSize() + ")";
	}
}
