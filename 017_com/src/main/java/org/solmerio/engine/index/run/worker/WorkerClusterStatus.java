package org.solmerio.engine.index.run.worker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.solmerio.engine.index.run.util.BusyTimer;
import org.solmerio.engine.index.shared.CommitDescriptor;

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

	/** Adds a worker thread status. */
	public WorkerThreadStatus createThreadStatus(String workerId) {
		WorkerThreadStatus workerThreadStatus = new WorkerThreadStatus(workerId);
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

	/** Bundle of data structures which show the status of a workerthread. */
	public static class WorkerThreadStatus implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1;

		/** The worker that is governed by this status object. */
		private final String workerId;

		/** The usage timer used throughout the overall time the worker is executing a job. */
		private final transient BusyTimer overallBusyTimer = new BusyTimer();

		/**
		 * The usage timer used for monitoring the time the worker was busy waiting for the scheduling lock.
		 */
		private final transient BusyTimer schedulingTimer = new BusyTimer();

		/**
		 * The project that with the job that the worker is currently executing. Used for reporting.
		 */
		private String projectName;

		/** The task name of a running job. */
		private String taskName;

		/** Task commit. */
		private CommitDescriptor commit;

		/** Job start timestamp. */
		private long startTimestamp;

		/** Constructor. */
		private WorkerThreadStatus(String workerId) {
			this.workerId = workerId;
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
		public void startTask(String project, String task, CommitDescriptor commit) {
			// startTimestamp is set only here; clear leaves it, so it keeps the last job's start
			// until the next startTask.
			this.startTimestamp = System.currentTimeMillis();
			this.projectName = project;
			this.taskName = task;
			this.commit = commit;
		}

		/** Clear all informations from the task. */
		public void clear() {
			this.projectName = null;
			this.taskName = null;
			this.commit = null;
		}

		/** Returns the worker id. */
		public String getWorkerId() {
			return workerId;
		}

		/** Returns the project name. */
		public String getProjectName() {
			return projectName;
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
