package org.solmerio.engine.index.run.worker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.run.util.BusyTimer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Bundle of data structures which show the overall worker cluster status.
 */
public class WorkerClusterStatus implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** ID of this process. */
	private final String processId;

	/** The status of threads handled by this instance. */
	private final List<WorkerThreadStatus> threadStatuses = new ArrayList<>();

	/** The number of jobs in the scheduling queue, as seen by this instance. */
	private int jobQueueSize;

	/** The scheduler load of workers handled by this instance. */
	private double schedulerLoad;

	/** The busy-load of workers handled by this instance. */
	private double workerLoad;

	/** Last refresh time */
	private long lastRefreshed;

	/** Lock used to synchronize periodic job scheduling on worker instances. */
	private final Lock periodicJobSchedulingLock = new ReentrantLock();

	/** Lock to synchronize dead connector checks on worker instances */
	private final Lock deadConnectorCheckLock = new ReentrantLock();

	/** C'tor. */
	public WorkerClusterStatus(String processId) {
		this.processId = processId;
	}

	/** Returns the processId. */
	public String getProcessId() {
		return processId;
	}

	/** Adds a worker thread status of a worker of the given lane. */
	public WorkerThreadStatus createThreadStatus(String workerId, EWorkerLane lane) {
		WorkerThreadStatus workerThreadStatus = new WorkerThreadStatus(workerId, lane);
		// Statuses are only ever added here, so the worker count is the number of statuses created
		// on this object.
		threadStatuses.add(workerThreadStatus);
		return workerThreadStatus;
	}

	/** Returns the scheduler load. */
	public double getSchedulerLoad() {
		return schedulerLoad;
	}

	/** Returns the worker load. */
	public double getWorkerLoad() {
		return workerLoad;
	}

	/** Returns the worker count. */
	public int getWorkerCount() {
		return threadStatuses.size();
	}

	/** Returns the job queue size. */
	public int getJobQueueSize() {
		return jobQueueSize;
	}

	/** Returns the thread statuses. */
	public List<WorkerThreadStatus> getThreadStatuses() {
		// Returns the live list, not a copy, so callers see later additions.
		return threadStatuses;
	}

	/** Returns the statuses of the threads of all lanes. */
	public List<WorkerThreadStatus> getThreadStatusesForAllLanes() {
		return threadStatuses;
	}

	/** Returns the status of the workers of the given lane. */
	public WorkerLaneStatus getLaneStatus(EWorkerLane lane) {
		List<WorkerThreadStatus> laneThreadStatuses = new ArrayList<>();
		for (WorkerThreadStatus threadStatus : threadStatuses) {
			if (threadStatus.getLane() == lane) {
				laneThreadStatuses.add(threadStatus);
			}
		}
		return new WorkerLaneStatus(lane, laneThreadStatuses);
	}

	/**
	 * Prepares all the data which needs to be persisted to other instances before the actual persistence step.
	 */
	public void prepareDataForPersistence(int jobQueueSize) {
		this.jobQueueSize = jobQueueSize;
		// Utilization is read here because the timers are transient and do not survive
		// serialization. Loads are sums, not averages; for example, four threads at 0.5 each give
		// 2.0.
		this.schedulerLoad = threadStatuses.stream()
				.mapToDouble(threadStatus -> threadStatus.getSchedulingTimer().getUtilization()).sum();
		this.workerLoad = threadStatuses.stream()
				.mapToDouble(threadStatus -> threadStatus.getOverallBusyTimer().getUtilization()).sum();
		threadStatuses.forEach(threadStatus -> threadStatus.workerLoad = threadStatus.getOverallBusyTimer()
				.getUtilization());
		// WorkerIndex compares this time against its age cut-off, so this must run before each
		// persist or the status is dropped as stale.
		this.lastRefreshed = System.currentTimeMillis();
	}

	/** Returns the last refreshed. */
	public long getLastRefreshed() {
		return lastRefreshed;
	}

	/** Returns the periodic job scheduling lock. */
	Lock getPeriodicJobSchedulingLock() {
		// Shared by every worker that holds this status object. It serializes periodic scheduling
		// only among those workers.
		return periodicJobSchedulingLock;
	}

	/** Returns the dead connector check lock. */
	Lock getDeadConnectorCheckLock() {
		return deadConnectorCheckLock;
	}

	/** The status of the workers of one lane. */
	public static class WorkerLaneStatus implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1;

		/** The lane. */
		private final EWorkerLane lane;

		/** The statuses of the lane's threads. */
		private final List<WorkerThreadStatus> threadStatuses;

		/** Constructor. */
		private WorkerLaneStatus(EWorkerLane lane, List<WorkerThreadStatus> threadStatuses) {
			this.lane = lane;
			this.threadStatuses = threadStatuses;
		}

		/** Returns the lane. */
		public EWorkerLane getLane() {
			return lane;
		}

		/** Returns the number of workers of the lane. */
		public int getWorkerCount() {
			return threadStatuses.size();
		}

		/** Returns the busy-load of the lane's workers (the sum of their utilizations when last persisted). */
		public double getWorkerLoad() {
			return threadStatuses.stream().mapToDouble(threadStatus -> threadStatus.workerLoad).sum();
		}

		/** Returns the statuses of the lane's threads. */
		public List<WorkerThreadStatus> getThreadStatuses() {
			return threadStatuses;
		}
	}

	/** Bundle of data structures which show the status of a workerthread. */
	public static class WorkerThreadStatus implements Serializable {

		/** Whether and how the worker runs a job. */
		public enum EWorkerThreadRunStatus {

			/** The worker runs no job. */
			IDLE,

			/** The worker runs a job. */
			RUNNING,

			/** The running job was asked to stop. */
			CANCELED,

			/** The running job was interrupted. */
			ABORTED
		}

		/** Serial version UID. */
		private static final long serialVersionUID = 1;

		/** The worker that is governed by this status object. */
		private final String workerId;

		/** The lane of the worker. */
		private final EWorkerLane lane;

		/** The name of the worker's thread. */
		private final String threadName;

		/** The busy-load of the worker when the status was last persisted. */
		private double workerLoad;

		/** Whether and how the worker runs a job. */
		private EWorkerThreadRunStatus runState = EWorkerThreadRunStatus.IDLE;

		/** Whether the running job may be canceled. */
		private boolean cancelable;

		/** The usage timer used throughout the overall time the worker is executing a job. */
		private final transient BusyTimer overallBusyTimer = new BusyTimer();

		/**
		 * The usage timer used for monitoring the time the worker was busy waiting for the scheduling lock.
		 */
		private final transient BusyTimer schedulingTimer = new BusyTimer();

		/**
		 * The project that with the job that the worker is currently executing. Used for reporting.
		 */
		private @Nullable PublicProjectId projectId;

		/** The task name of a running job. */
		private String taskName;

		/** Task commit. */
		private CommitDescriptor commit;

		/** Job start timestamp. */
		private long startTimestamp;

		/** Constructor. */
		private WorkerThreadStatus(String workerId, EWorkerLane lane) {
			this.workerId = workerId;
			this.lane = lane;
			this.threadName = "Melnevo Worker " + workerId;
		}

		/** Returns the overall busy timer. */
		public BusyTimer getOverallBusyTimer() {
			// On a deserialized copy this is null: transient fields are not restored, and their
			// initializers do not run again. Remote readers use the precomputed loads instead.
			return overallBusyTimer;
		}

		/** Returns the scheduling-time busy timer. */
		public BusyTimer getSchedulingTimer() {
			return schedulingTimer;
		}

		/** Register to track a specific task. */
		public void startTask(@Nullable PublicProjectId project, String task, CommitDescriptor commit) {
			// startTimestamp is set only here; clear leaves it, so it keeps the last job's start
			// until the next startTask.
			this.startTimestamp = System.currentTimeMillis();
			this.projectId = project;
			this.taskName = task;
			this.commit = commit;
			this.runState = EWorkerThreadRunStatus.IDLE;
			this.cancelable = false;
		}

		/** Registers that the worker runs a job of the task, which may be canceled if the flag is set. */
		public void startJob(boolean cancelable) {
			this.runState = EWorkerThreadRunStatus.RUNNING;
			this.cancelable = cancelable;
		}

		/** Registers that the running job was asked to stop (interrupted if the flag is set). */
		public void markCanceled(boolean interrupted) {
			if (interrupted) {
				this.runState = EWorkerThreadRunStatus.ABORTED;
			} else {
				this.runState = EWorkerThreadRunStatus.CANCELED;
			}
		}

		/** Clear all informations from the task. */
		public void clear() {
			this.projectId = null;
			this.taskName = null;
			this.commit = null;
			this.runState = EWorkerThreadRunStatus.IDLE;
			this.cancelable = false;
		}

		/** Returns the worker id. */
		public String getWorkerId() {
			return workerId;
		}

		/** Returns the public id of the project of the task, or null. */
		public @Nullable PublicProjectId getProjectId() {
			return projectId;
		}

		/** Returns the lane of the worker. */
		public EWorkerLane getLane() {
			return lane;
		}

		/** Returns the name of the worker's thread. */
		public String getThreadName() {
			return threadName;
		}

		/** Returns whether and how the worker runs a job. */
		public EWorkerThreadRunStatus getRunState() {
			return runState;
		}

		/** Returns whether the running job may be canceled. */
		public boolean isCancelable() {
			return cancelable;
		}

		/**
		 * Returns the id of the worker whose job this thread helps with, or null if it runs its own jobs (the threads
		 * of this cluster always do).
		 */
		public @Nullable String getSupportedWorker() {
			return null;
		}

		/** Returns the task name. */
		public String getTaskName() {
			return taskName;
		}

		/** Returns the commit. */
		public CommitDescriptor getCommit() {
			return commit;
		}

		/** Returns the start timestamp. */
		public long getStartTimestamp() {
			return startTimestamp;
		}
	}
}
