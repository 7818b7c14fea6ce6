package org.solmerio.engine.index.run.worker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracted logging and profiling logic from {@link WorkerThread} so it does
 * not pollute the main business logic.
 */
public class WorkerThreadProfilingHelper {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The ID of the current worker. */
	private final String workerId;

	/** Our current status. */
	private final WorkerClusterStatus.WorkerThreadStatus threadStatus;

	/** Current scheduling phase. */
	private String phaseName;

	/** Project ID for current scheduling phase or task. */
	private String projectId;

	/** Timestamp of start of the current scheduling phase or task. */
	private long startTimestamp;

	/** The index layer to receive global or project-specific storages */
	private final IndexLayer indexLayer;

	/** Constructor. */
	public WorkerThreadProfilingHelper(String workerId, WorkerClusterStatus.WorkerThreadStatus threadStatus, IndexLayer indexLayer) {
		this.workerId = workerId;
		this.threadStatus = threadStatus;
		this.indexLayer = indexLayer;
	}

	/**
	 * Updates status and logs start timestamp. Must be followed by a call to
	 * {@link #endPhase(boolean)}.
	 */
	public void startPhase(String phaseName, String projectId) {
		// Only one phase is tracked at a time; a second start before endPhase overwrites name,
		// project and start time.
		this.phaseName = phaseName;
		this.projectId = projectId;

		this.startTimestamp = System.currentTimeMillis();

		// Phases are tracked with their name only; jobs report their public project id.
		threadStatus.startTask(null, phaseName, null);
	}

	/** Logs the given error in context of the current task or scheduling phase. */
	public void reportError(Exception e) {
		LOGGER.error("Critical error during " + phaseName + " (project: " + projectId + ", worker: " + workerId + "): "
				+ e.getMessage(), e);
	}

	/**
	 * Clears status and logs time elapsed since last call to startPhase method.
	 */
	public void endPhase(boolean logDetails) {
		// The status is cleared even when details are not logged, so the worker never appears
		// stuck on a finished phase.
		threadStatus.clear();

		if (logDetails) {
			// Measured from the last startPhase; if startPhase never ran, startTimestamp is 0 and
			// the duration is the full epoch time.
			long durationMillis = System.currentTimeMillis() - startTimestamp;
			// Phases without a project, such as discovery or reporting, are recorded under the
			// maintenance pseudo project.
			String project = StringUtils.defaultIfNull(projectId, "##maintenance##");

			try {
				PerformanceIndexBase performanceIndex = indexLayer.openPerformanceIndex(project);
				PerformanceDetailEntry entry = new PerformanceDetailEntry(EAnalysisState.LIVE_ANALYSIS,
						"Scheduling: " + phaseName, project, workerId, null, startTimestamp, durationMillis, 0, 0,
						0);
				performanceIndex.addDetailEntry(entry);
			} catch (StorageException e) {
				LOGGER.error("Failed to persist performance data: " + e.getMessage(),  e);
			}
		}
	}

	/** Sets the project ID to which the currently tracked action belongs to. */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

}
