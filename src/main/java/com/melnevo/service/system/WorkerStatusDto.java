/*
 * Captures one worker thread's status for JSON output. Identity fields (id, lane, thread name,
 * runtime) always come from the thread itself, while project, task, commit, run status and
 * cancelability come from a "supported" status. That status is the thread itself for a primary
 * worker, or the worker it helps for a supporting thread. The revision fields are not set by any
 * constructor and are filled afterwards through appendRevisionData.
 */
package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerThread;
import com.melnevo.index.repository.RepositoryLogEntry;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.Nullable;

/**
 * DTO class to display worker thread status.
 */
public class WorkerStatusDto {

	@JsonProperty
	private final String workerId;

	@JsonProperty
	private final long jobRuntime;

	/**
	 * Serialized as primaryProjectId; for a supporting thread this is the project of the worker it
	 * helps.
	 */
	@JsonProperty("primaryProjectId")
	private final @Nullable PublicProjectId projectId;

	@JsonProperty
	private final @Nullable String taskName;

	@JsonProperty
	private final @Nullable CommitDescriptor commit;

	/**
	 * Mutable and null until appendRevisionData is called.
	 */
	@JsonProperty
	private @Nullable String connectorIdentifier;

	@JsonProperty
	private @Nullable String revision;

	/**
	 * Number of threads helping this worker; the supporting-thread constructor passes 0.
	 */
	@JsonProperty
	private final int additionalWorkers;

	/**
	 * Id of the helped worker, or null for a primary worker.
	 */
	@JsonProperty
	private final @Nullable String supportedWorker;

	@JsonProperty
	private final boolean cancelable;

	@JsonProperty
	private final EWorkerRunStatus runStatus;

	@JsonProperty
	private final EWorkerLane lane;

	@JsonProperty
	private final String threadName;

	/**
	 * A primary worker passes itself as the supported status and has no supported worker id.
	 */
	public WorkerStatusDto(WorkerClusterStatus.WorkerThreadStatus threadStatus, int additionalWorkers) {
		this(threadStatus, threadStatus, null, additionalWorkers);
	}

	public WorkerStatusDto(WorkerClusterStatus.WorkerThreadStatus threadStatus,
						   WorkerClusterStatus.WorkerThreadStatus supportedThreadStatus) {
		// A supporting thread keeps its own identity but copies job data from the supported
		// status; its supported worker id is read from its own status.
		this(threadStatus, supportedThreadStatus, threadStatus.getSupportedWorker(), 0);
	}

	private WorkerStatusDto(WorkerClusterStatus.WorkerThreadStatus threadStatus,
							WorkerClusterStatus.WorkerThreadStatus supportedThreadStatus,
							@Nullable String supportedWorker, int additionalWorkers) {
		workerId = threadStatus.getWorkerId();
		lane = threadStatus.getLane();
		threadName = threadStatus.getThreadName();
		// Elapsed milliseconds since the thread's start timestamp, measured once when the DTO is
		// built, so the value does not advance afterwards.
		jobRuntime = System.currentTimeMillis() - threadStatus.getStartTimestamp();
		projectId = supportedThreadStatus.getProjectId();
		// Task names that are null or administrative phase names are both reported as null.
		if (supportedThreadStatus.getTaskName() != null &&
				!WorkerThread.isAdministrativePhaseName(supportedThreadStatus.getTaskName())) {
			taskName = supportedThreadStatus.getTaskName();
		} else {
			taskName = null;
		}
		commit = supportedThreadStatus.getCommit();
		this.supportedWorker = supportedWorker;
		this.additionalWorkers = additionalWorkers;
		runStatus = EWorkerRunStatus.of(supportedThreadStatus.getRunState());
		cancelable = supportedThreadStatus.isCancelable();
	}

	public @Nullable PublicProjectId getProjectId() {
		return projectId;
	}

	public String getThreadName() {
		return threadName;
	}

	public @Nullable CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Overwrites both revision fields from the log entry; it can be called any time after
	 * construction.
	 */
	public void appendRevisionData(RepositoryLogEntry logEntry) {
		connectorIdentifier = logEntry.getConnectorIdentifier();
		revision = logEntry.getRevision();
	}

	@ExportToTypeScript
	public enum EWorkerRunStatus {
		IDLE, RUNNING, CANCELED, ABORTED;

		/**
		 * Maps each source state to the constant of the same name; the switch has no default, so a
		 * new source constant stops compilation until it is mapped here.
		 */
		public static EWorkerRunStatus of(
				WorkerClusterStatus.WorkerThreadStatus.EWorkerThreadRunStatus workerRunStatus) {
			return switch (workerRunStatus) {
				case IDLE -> IDLE;
				case RUNNING -> RUNNING;
				case CANCELED -> CANCELED;
				case ABORTED -> ABORTED;
			};
		}
	}
}
