package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Holder class for global scheduling data synchronized between all workers. All public methods are thread safe.
 */
public class SchedulingData {

	/** Channel ID for project invalidation messages. */
	public static final String PROJECT_INVALIDATION_CHANNEL = "project-invalidation";

	/** Interval in which new projects are discovered. */
	private static final long PROJECT_DISCOVERY_INTERVAL_MILLIS = DateUtils.minutesToMilliseconds(1);

	/**
	 * Interval in which the progress of project analyses are reported. This is also the regular scheduling interval.
	 */
	private static final long PROGRESS_REPORTING_INTERVAL_MILLIS = 1000L;

	/** Interval in which dead push channels are updated to force a connector check. */
	private static final long DEAD_CONNECTOR_CHECK_INTERVAL_MILLIS = DateUtils.minutesToMilliseconds(10);

	/** Synchronization lock for project creation */
	private final Object creationLock = new Object();

	/** Mapping of project names to project data */
	private final Map<String, ProjectSchedulingData> projectData = Collections.synchronizedMap(new HashMap<>());

	/**
	 * List of projects. Used to enforce a fixed iteration order. Cannot use {@link #projectData} because adding/removing
	 * from {@link Map#values()} is not supported.
	 */
	private final List<ProjectSchedulingData> projectDataList = new ArrayList<>();

	/** Index in {@link #projectDataList} for round-robin job scheduling. */
	private int projectDataListIndex = 0;

	/** Index layer. */
	private final IndexLayer indexLayer;

	/** Maximum number of local worker processes */
	private final int localWorkerCount;

	/** Timestamp of the last scan for new projects. */
	private long lastProjectDiscoveryTimestamp = 0L;

	/** Synchronization lock for the last project discovery timestamp. */
	private final Object lastProjectDiscoveryLock = new Object();

	/** Timestamp of the last execution of the complete scheduling cycle for periodic jobs. */
	protected long lastPeriodicSchedulingTimestamp = 0L;

	/** Synchronization lock for the last periodic scheduling timestamp. */
	private final Object lastPeriodicSchedulingLock = new Object();

	/** Timestamp of the last execution of progress reporting. */
	private long lastProgressReportingTimestamp = 0L;

	/** Synchronization lock for the last progress reporting timestamp. */
	private final Object lastProgressReportingLock = new Object();

	/** Timestamp of the last execution of the dead connector check. */
	private long lastDeadConnectorCheckTimestamp = 0L;

	/** Synchronization lock for the last dead connector check timestamp. */
	private final Object lastDeadConnectorCheckLock = new Object();

	/** Duplicate-free ID generator. */
	private final DurableIdGenerator idGenerator;

	/** Completed revision support. */
	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport = new PerformanceMetricsIndex.CompletedRevisionSupport();

	/**
	 * Create a new scheduling data set.
	 *
	 * @param indexLayer
	 *            index layer.
	 * @param idGenerator
	 *            duplicate-free ID generator.
	 * @param localWorkerCount
	 *            number of local worker threads/processes.
	 */
	public SchedulingData(IndexLayer indexLayer, DurableIdGenerator idGenerator, int localWorkerCount) {
		this.indexLayer = indexLayer;
		this.idGenerator = idGenerator;
		this.localWorkerCount = localWorkerCount;

		// Registered before the invalidation listener, so discovery can be forced by messages
		// arriving during construction.
		registerProjectDiscoveryListener(indexLayer);

		// Invalidation only marks the cached entry; it stays in the map and list until
		// synchronizeProjects or invalidateProject removes it. Unknown IDs are ignored.
		indexLayer.getMessageBroker().registerListener(PROJECT_INVALIDATION_CHANNEL,
				projectId -> Optional.ofNullable(projectData.get(projectId)).ifPresent(ProjectSchedulingData::markInvalid));
	}

	/**
	 * Register the message broker callbacks for triggering project discovery if necessary. These either relate to the
	 * metadata cache for project listing, or the global scheduler commands that can trigger arbitrary actions.
	 */
	private void registerProjectDiscoveryListener(IndexLayer indexLayer) {
		indexLayer.getMessageBroker().registerListener("scheduler-commands", this::handleSchedulerCommand);

		String aliasChannel = StorageCacheProvider.buildMessageChannelId("__global__",
				ProjectIndex.ProjectInfoCache.class);
		indexLayer.getMessageBroker().registerListener(aliasChannel, command -> {
			synchronized (lastProjectDiscoveryLock) {
				// Zero makes the next isProjectDiscoveryNeeded call return true, so a project info
				// change triggers discovery without waiting the full minute.
				lastProjectDiscoveryTimestamp = 0L;
			}
		});
	}

	/**
	 * Process the received scheduler commands. If a project ID is contained, the builder triggers of that project are
	 * reloaded, otherwise project discovery is triggered.
	 */
	private void handleSchedulerCommand(String command) {
		Optional<String> project = SchedulerCommunicator.parseSchedulerCommand(command).getSecond();

		// A command naming a project that has no scheduling data yet is dropped; discovery will
		// pick up its triggers when the project is created.
		if (project.isPresent()) {
			ProjectSchedulingData projectSchedulingData = projectData.get(project.get());
			if (projectSchedulingData != null) {
				projectSchedulingData.markForTriggerReload();
			}
		} else {
			synchronized (lastProjectDiscoveryLock) {
				lastProjectDiscoveryTimestamp = 0L;
			}
		}
	}

	/** Get or create scheduling data for the given project */
	public ProjectSchedulingData getOrCreateProjectSchedulingData(String projectId)
			throws StorageException, TriggerCompilationException {
		// Unlocked fast path; the synchronized map makes the read safe, and a miss falls through
		// to the double-checked creation below.
		ProjectSchedulingData result = projectData.get(projectId);
		if (result != null) {
			return result;
		}

		synchronized (creationLock) {
			// Re-read under creationLock so two threads racing on the same ID create only one
			// instance.
			result = projectData.get(projectId);
			if (result == null) {
				// Construction may throw, in which case nothing is put into the map or list.
				result = new ProjectSchedulingData(projectId, indexLayer, idGenerator, completedRevisionSupport);
				synchronized (projectDataList) {
					projectData.put(projectId, result);
					projectDataList.add(result);
				}
			}

			return result;
		}
	}

	/**
	 * Execute the given action on all valid projects. Partially locked projects are processed last.
	 *
	 * @param action
	 *            action to execute on all projects.
	 */
	public void runOnAllProjects(Consumer<ProjectSchedulingData> action) {
		List<ProjectSchedulingData> projects;
		synchronized (projectDataList) {
			// Snapshot the list so the action runs without holding the list lock and may itself
			// add or remove projects.
			projects = new ArrayList<>(projectDataList);
		}

		// defer partially locked projects to a second run
		List<ProjectSchedulingData> secondRun = new ArrayList<>();
		for (ProjectSchedulingData project : projects) {
			if (project.isInvalid()) {
				continue;
			}
			if (project.isPartiallyLocked()) {
				secondRun.add(project);
				continue;
			}
			action.accept(project);
		}

		for (ProjectSchedulingData project : secondRun) {
			// Re-checked because a project can be invalidated while the first pass runs.
			if (!project.isInvalid()) {
				action.accept(project);
			}
		}
	}

	/**
	 * Determines if regular project discovery takes place. If true is returned, the timestamp is updated such that
	 * further calls will return false.
	 */
	public boolean isProjectDiscoveryNeeded() {
		return checkTimeHasPassed(PROJECT_DISCOVERY_INTERVAL_MILLIS, () -> lastProjectDiscoveryTimestamp,
				timestamp -> lastProjectDiscoveryTimestamp = timestamp, lastProjectDiscoveryLock);
	}

	/**
	 * Check whether enough time has passed since the last timestamp. If yes, updates the timestamp.
	 */
	private static boolean checkTimeHasPassed(long millisThatMustHavePassed, Supplier<Long> lastTimestampGetter,
			Consumer<Long> lastTimestampSetter, Object lock) {

		// Time is read before taking the lock; a thread that waited on the lock compares an older
		// time, which can only make it return false.
		long now = System.currentTimeMillis();
		synchronized (lock) {
			// Strictly greater: with a 1000 ms interval, 1000 ms elapsed is not enough, 1001 ms
			// is.
			if (now - lastTimestampGetter.get() > millisThatMustHavePassed) {
				lastTimestampSetter.accept(now);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the tick counters that must be processed for the periodic scheduling cycle. This assures that job
	 * scheduling with tick counters that correspond to missed seconds are still correctly processed.
	 */
	public List<Integer> getPeriodicSchedulingTicks() {
		long now = System.currentTimeMillis();
		// Read without the lock as a cheap early exit when still inside the same wall-clock
		// second; the real update happens under the lock.
		if (lastPeriodicSchedulingTimestamp / 1000L == now / 1000L) {
			return Collections.emptyList();
		}

		List<Integer> ticks = new ArrayList<>();
		synchronized (lastPeriodicSchedulingLock) {
			if (lastPeriodicSchedulingTimestamp <= 0) {
				// First call or after forcePeriodicSchedulingOnNextRun: starting one millisecond
				// back yields only the current second as tick.
				lastPeriodicSchedulingTimestamp = now - 1;
			}

			// Emits one tick per whole second elapsed so periodic jobs bound to skipped seconds
			// still run. Example: last 5200, now 8100 gives ticks 6, 7, 8.
			while (lastPeriodicSchedulingTimestamp + 1000 <= now) {
				lastPeriodicSchedulingTimestamp += 1000;
				ticks.add((int) (lastPeriodicSchedulingTimestamp / 1000L));
			}

			// Resynchronize to now so the sub-second remainder is not carried into the next call.
			lastPeriodicSchedulingTimestamp = now;

			int lastTick = (int) (lastPeriodicSchedulingTimestamp / 1000L);
			// Ensures the current second is always the last tick, without duplicating one the loop
			// already added.
			if (ticks.isEmpty() || lastTick != CollectionUtils.getLast(ticks)) {
				ticks.add(lastTick);
			}
		}
		return ticks;
	}

	/** Called to force all jobs to be rescheduled on the next scheduling request. */
	public void forcePeriodicSchedulingOnNextRun() {
		// Written under the lock; the next getPeriodicSchedulingTicks treats zero as a fresh
		// start.
		synchronized (lastPeriodicSchedulingLock) {
			lastPeriodicSchedulingTimestamp = 0L;
		}
	}

	/**
	 * Determines if the progress should be reported once more. If this returns true, future calls return false until
	 * the next unit of progress reporting is due.
	 */
	public boolean isProgressReportingNeeded() {
		return checkTimeHasPassed(PROGRESS_REPORTING_INTERVAL_MILLIS, () -> lastProgressReportingTimestamp,
				timestamp -> lastProgressReportingTimestamp = timestamp, lastProgressReportingLock);
	}

	/**
	 * Determines if checks for dead push connectors should take place. If this returns true, future calls return false
	 * until the next dead connector check is due.
	 */
	public boolean isDeadConnectorCheckNeeded() {
		return checkTimeHasPassed(DEAD_CONNECTOR_CHECK_INTERVAL_MILLIS, () -> lastDeadConnectorCheckTimestamp,
				timestamp -> lastDeadConnectorCheckTimestamp = timestamp, lastDeadConnectorCheckLock);
	}

	/**
	 * Update the last dead connector check timestamp to be now.
	 */
	public void updateLastDeadConnectorCheckTimesteamp() {
		lastDeadConnectorCheckTimestamp = System.currentTimeMillis();
	}

	/**
	 * Return the number of projects in this scheduling data.
	 */
	public int getProjectCount() {
		return projectData.size();
	}

	/**
	 * Get the next unlocked project in a round-robin fashion and optionally check whether it's a maintenance job and
	 * whether maintenance jobs should be prioritized.
	 * <p>
	 * This prioritization is disabled if more than half of the available local workers already work on project
	 * maintenance jobs. We assume these are only run in local mode, but this is not checked at the moment.
	 *
	 * @param schedulingFilter
	 *            filter for included projects.
	 * @param firstCall
	 *            flag to indicate whether prioritization of maintenance jobs should be tested.
	 * @return project data if one is found, empty otherwise.
	 */
	public Optional<ProjectSchedulingData> getNextUnlockedProject(ProjectSchedulingFilter schedulingFilter,
			boolean firstCall) {
		// Only the first call per scheduling round may favour maintenance, so later calls fall
		// through to plain round-robin.
		if (firstCall && projectData.containsKey(SchedulingConstants.MAINTENANCE_PROJECT_NAME)) {
			ProjectSchedulingData maintenanceProject = projectData.get(SchedulingConstants.MAINTENANCE_PROJECT_NAME);

			if (!maintenanceProject.isInvalid() && shouldPreferMaintenanceJobs(maintenanceProject, schedulingFilter)) {
				return Optional.of(maintenanceProject);
			}
		}
		synchronized (projectDataList) {
			// The list may have shrunk since the last call; wrap the cursor so it stays in range.
			if (projectDataListIndex >= projectDataList.size()) {
				projectDataListIndex = 0;
			}

			ProjectSchedulingData result;
			for (int i = 0; i < projectDataList.size(); ++i) {
				result = projectDataList.get(projectDataListIndex);
				// Advance the cursor even for skipped projects so the next call resumes after this
				// one, giving each project a fair turn.
				projectDataListIndex = (projectDataListIndex + 1) % projectDataList.size();

				if (schedulingFilter.isSchedulable(result.getProjectId()) && !result.isPartiallyLocked()
						&& !result.isInvalid()) {
					return Optional.of(result);
				}
			}
		}

		return Optional.empty();
	}

	/**
	 * Return true if maintenance jobs can and should be run based on current load by other jobs.
	 */
	private boolean shouldPreferMaintenanceJobs(ProjectSchedulingData maintenanceProject,
			ProjectSchedulingFilter filter) {
		if (maintenanceProject.isPartiallyLocked()
				|| !filter.isSchedulable(SchedulingConstants.MAINTENANCE_PROJECT_NAME)) {
			return false;
		}

		int runningMaintenanceProjects = maintenanceProject.getAssignedJobCount();
		// At least one maintenance job is always allowed; e.g. 5 local workers gives max(1, 2) =
		// 2, and 1 worker gives 1.
		int maxMaintenanceJobs = Math.max(1, localWorkerCount / 2);
		return runningMaintenanceProjects < maxMaintenanceJobs;
	}

	/**
	 * Add and remove projects from the scheduling data to synchronize it with the given expected set of projects.
	 */
	public void synchronizeProjects(Set<String> expectedProjects) throws StorageException, TriggerCompilationException {
		for (String projectId : expectedProjects) {
			// Projects without an index schema are skipped here and created on a later discovery
			// once initialized.
			if (isProjectReady(projectId)) {
				getOrCreateProjectSchedulingData(projectId);
			}
		}

		synchronized (projectDataList) {
			for (ProjectSchedulingData projectEntry : projectDataList) {
				if (!expectedProjects.contains(projectEntry.getProjectId())) {
					// Removes from the map only; the list is rebuilt from the map below, which
					// also picks up projects created since.
					projectData.remove(projectEntry.getProjectId());
				}
			}

			projectDataList.clear();
			// The rebuilt list takes the map's iteration order, so the round-robin cursor may
			// point to a different project afterwards.
			projectDataList.addAll(projectData.values());
		}
	}

	/**
	 * Returns true if operators on the given project can be called according to the current state of the index. In case
	 * of an {@link IndexSchema} entry being present, the project is initialized. Maintenance jobs are excluded as they
	 * may be scheduled before the first regular build.
	 */
	private boolean isProjectReady(String projectId) throws StorageException {
		if (SchedulingConstants.isMaintenance(projectId)) {
			return true;
		}
		return indexLayer.openMetaIndex(projectId).getValue(IndexSchema.class) != null;
	}

	/**
	 * Returns true if there is any type of job assigned or available for any project that is not periodic.
	 */
	public boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		synchronized (projectDataList) {
			for (ProjectSchedulingData project : projectDataList) {
				if (project.getAssignedJobCount() > 0 || project.hasNonperiodicJobsScheduled()) {
					return true;
				}
			}
			return false;
		}
	}

	/** Return the overall number of jobs scheduled in all job queues. */
	public int getOverallJobQueueSize() {
		synchronized (projectDataList) {
			return projectDataList.stream().mapToInt(ProjectSchedulingData::getJobQueueSize).sum();
		}
	}

	/** Return completed revision support. */
	public PerformanceMetricsIndex.CompletedRevisionSupport getCompletedRevisionSupport() {
		return completedRevisionSupport;
	}

	/** Remove project scheduling data. */
	public void invalidateProject(String projectId) {
		synchronized (projectDataList) {
			// Both collections are updated under the list lock so round-robin and iteration never
			// see a removed project.
			if (projectData.remove(projectId) != null) {
				projectDataList.removeIf(projectData -> projectId.equals(projectData.getProjectId()));
			}
		}
		// Forces discovery on the next check; written under the discovery lock, like the listener writes.
		synchronized (lastProjectDiscoveryLock) {
			lastProjectDiscoveryTimestamp = 0;
		}
	}

}
