package com.melnevo.core.runtime.impl.scheduling;

import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Manages the entirety of all the scheduling and runtime data of all projects.
 */
public class SchedulingData {
    private static final Logger LOGGER = LogManager.getLogger();

    /** Channel for project invalidation via messages. */
    public static final String PROJECT_INVALIDATION_CHANNEL = "project-invalidation";

    /**
     * Interval at which the project discovery is initialized.
     */
    private static final Duration PROJECT_DISCOVERY_INTERVAL = DurationUtils.ONE_MINUTE;

    /**
     * Interval at which progress data is reported.
     */
    private static final Duration PROGRESS_REPORTING_INTERVAL = DurationUtils.ONE_SECOND;

    /** Interval at which the check for dead connectors is triggered. */
    private static final Duration DEAD_CONNECTOR_CHECK_INTERVAL = Duration.ofMinutes(10);

    /** Lock object used to prevent race conditions between locking the project queues and creation */
    private final Object creationLock = new Object();

    /** Maps the internal project ID to a data object containing all the scheduling data of that object. */
    private final NavigableMap<InternalProjectId, ProjectSchedulingData> projectData =
            Collections.synchronizedNavigableMap(new TreeMap<>(
                    // ensure the maintenance project is first in order, followed by normal ones
                    Comparator.<InternalProjectId, Integer>comparing(projectId ->
                                    SchedulingConstants.isMaintenance(projectId) ? 0 : 1)
                            .thenComparing(Comparator.naturalOrder())));

    /**
     * A copy of {@link #projectData} in list form, for easier maintenance and access by ordering, which is
     * semantically important.
     */
    private final List<ProjectSchedulingData> projectDataList = new ArrayList<>();

    /** Maps the worker lane to an index in {@link #projectDataList}. */
    private final Map<EWorkerLane, Integer> projectDataListIndexForLane = new EnumMap<>(EWorkerLane.class);

    /** The index layer for use by the scheduler. */
    private final IndexLayer indexLayer;

    /** The number of workers available per worker lane. */
    private final Map<EWorkerLane, Integer> workerCount;

    /** The timestamp of the last project discovery. */
    private long lastProjectDiscoveryTimestamp = 0;

    /** Lock object used to prevent race condition with {@link #lastProjectDiscoveryTimestamp}. */
    private final Object lastProjectDiscoveryLock = new Object();

    /** Encapsulates all scheduling data pertaining to the periodic task. */
    private final PeriodicSchedulingData periodicSchedulingData;

    /** The timestamp when the progress data was last reported. */
    private long lastProgressReportingTimestamp = 0;

    /** Lock object used to prevent race condition with {@link #lastProgressReportingTimestamp}. */
    private final Object lastProgressReportingLock = new Object();

    /** The timestamp of the last check for dead connectors. */
    private long lastDeadConnectorCheckTimestamp = 0;

    /** Lock object used to prevent race conditions with {@link #lastDeadConnectorCheckTimestamp}. */
    private final Object lastDeadConnectorCheckLock = new Object();

    /** ID generator for scheduling. */
    private final DurableIdGenerator idGenerator;

    /** The support for scheduling by completed revisions. */
    private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport;

    /** Data used for rate limiting execution of jobs. */
    private final RateLimitingSupport rateLimitingSupport;

    public SchedulingData(IndexLayer indexLayer, DurableIdGenerator idGenerator,
                          Map<EWorkerLane, Integer> workerCount) {
        this(indexLayer, idGenerator, workerCount, new PeriodicSchedulingData(), new RateLimitingSupport());
    }

    @VisibleForTesting
    SchedulingData(IndexLayer indexLayer, DurableIdGenerator idGenerator, Map<EWorkerLane, Integer> workerCount,
                   PeriodicSchedulingData periodicSchedulingData, RateLimitingSupport rateLimitingSupport) {
        completedRevisionSupport = new PerformanceMetricsIndex.CompletedRevisionSupport();
        this.indexLayer = indexLayer;
        this.idGenerator = idGenerator;
        this.workerCount = workerCount;
        this.periodicSchedulingData = periodicSchedulingData;
        this.rateLimitingSupport = rateLimitingSupport;
        registerProjectDiscoveryListener(indexLayer);
        // Invalidation messages only mark an already known project invalid and ignore unknown IDs.
        // The entry stays in the map and list until it is removed elsewhere.
        indexLayer.getMessageBroker().registerListener(PROJECT_INVALIDATION_CHANNEL, projectId ->
                Optional.ofNullable(projectData.get(new InternalProjectId(projectId)))
                        .ifPresent(ProjectSchedulingData::markInvalid));
    }

    /** Registers for messages that affect the project discovery. */
    private void registerProjectDiscoveryListener(IndexLayer indexLayer) {
        indexLayer.getMessageBroker().registerListener("scheduler-commands",
                this::handleSchedulerCommand);

        var aliasChannel =
                StorageCacheProvider.buildMessageChannelId("__global__",
                        ProjectIndex.ProjectInfoCache.class);
        // Any message on the global project-info cache channel forces project discovery on the
        // next check.
        indexLayer.getMessageBroker().registerListener(aliasChannel, command -> {
            synchronized (lastProjectDiscoveryLock) {
                lastProjectDiscoveryTimestamp = 0;
            }
        });
    }

    /** Handler method for scheduler command messages. */
    private void handleSchedulerCommand(String command) {
        // The switch has no default branch, so every ISchedulerCommand variant must be handled
        // here.
        switch (ISchedulerCommand.deserialize(command)) {
            case ISchedulerCommand.Reload reload -> processReloadSchedulerCommand(reload);
            case ISchedulerCommand.JobReady jobReady -> processSetJobReadyCommand(jobReady);
        }
    }

    /**
     * Handler method for {@link ISchedulerCommand.JobReady} messages.
     */
    private void processSetJobReadyCommand(ISchedulerCommand.JobReady payload) {
        LOGGER.debug("Setting job '{}' on project '{}' at commit '{}' to ready now.", payload.triggerId(),
                payload.projectId(), payload.commit());
        // This acts only on an already known project. An unknown project ID is ignored.
        ProjectSchedulingData projectSchedulingData = projectData.get(payload.projectId());
        if (projectSchedulingData != null) {
            projectSchedulingData.rescheduleJobNow(payload.triggerId().getFullName(), payload.commit());
        }
    }

    /**
     * Handler method for {@link ISchedulerCommand.Reload} messages.
     */
    private void processReloadSchedulerCommand(ISchedulerCommand.Reload payload) {
        InternalProjectId projectId = payload.projectId();
        // A reload with a project ID reloads only that project's triggers. A reload without one
        // forces full project discovery instead.
        if (projectId != null) {
            ProjectSchedulingData projectSchedulingData = projectData.get(projectId);
            if (projectSchedulingData != null) {
                projectSchedulingData.markForTriggerReload();
            }
        } else {
            synchronized (lastProjectDiscoveryLock) {
                lastProjectDiscoveryTimestamp = 0;
            }
        }
    }

    /**
     * Ensures scheduling data for the given project exists and is initialized.
     */
    public ProjectSchedulingData getOrCreateProjectSchedulingData(InternalProjectId projectId)
            throws StorageException, TriggerCompilationException {
        // This is double-checked creation. The unlocked read is the fast path. The second read
        // under creationLock ensures concurrent callers share one instance and that the list never
        // gets a duplicate.
        ProjectSchedulingData result = projectData.get(projectId);
        if (result != null) {
            return result;
        }

        synchronized (creationLock) {
            result = projectData.get(projectId);
            if (result == null) {
                result = new ProjectSchedulingData(projectId, indexLayer, idGenerator, completedRevisionSupport, this);
                // The map and the list are updated together under the list's monitor, the same one
                // held by iteration, snapshots and the round-robin cursor.
                synchronized (projectDataList) {
                    projectData.put(projectId, result);
                    projectDataList.add(result);
                }
            }
            return result;
        }
    }

    /** Runs the given action on all project data objects, ensuring to skip those that are invalid. */
    public void runOnAllProjects(Consumer<ProjectSchedulingData> action) {
        // This iterates over a copy, so projects added or removed during the action do not disturb
        // the loop. Partially locked projects are deferred to the end so unlocked ones get the
        // action first. Validity is checked again before the second pass because the action may
        // have invalidated projects in between.
        List<ProjectSchedulingData> projects = getProjectSchedulingDataSnapshot();
        List<ProjectSchedulingData> secondRun = new ArrayList<>();
        for (ProjectSchedulingData project : projects) {
            if (project.isInvalid()) {
                continue;
            }
            if (project.isPartiallyLocked()) {
                secondRun.add(project);
            } else {
                action.accept(project);
            }
        }

        for (ProjectSchedulingData project : secondRun) {
            if (project.isInvalid()) {
                continue;
            }
            action.accept(project);
        }
    }

    /**
     * Checks if enough time has passed since the last project discovery.
     */
    public boolean isProjectDiscoveryNeeded() {
        return checkTimeHasPassed(
                PROJECT_DISCOVERY_INTERVAL,
                () -> lastProjectDiscoveryTimestamp,
                timestamp -> lastProjectDiscoveryTimestamp = timestamp,
                lastProjectDiscoveryLock);
    }

    private static boolean checkTimeHasPassed(Duration amountOfTimePassed, LongSupplier lastTimestampGetter,
                                              LongConsumer lastTimestampSetter, Object lock) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            // The comparison is strict, so exactly one interval since the last run still returns
            // false. A timestamp of zero always counts as elapsed, which is how the listeners
            // force an immediate rerun. Reading the timestamp and writing it both happen under the
            // lock, so only one concurrent caller gets true per interval.
            if (now - lastTimestampGetter.getAsLong() <= amountOfTimePassed.toMillis()) {
                return false;
            }
            lastTimestampSetter.accept(now);
        }
        return true;
    }

    /** The time of the last periodic scheduling, see {@link #getPeriodicSchedulingTicks()}. */
    private long lastPeriodicSchedulingTimestamp = 0L;

    /** Lock object used to prevent race conditions with {@link #lastPeriodicSchedulingTimestamp}. */
    private final Object lastPeriodicSchedulingLock = new Object();

    /**
     * Returns the ticks (seconds since the epoch) that the periodic scheduling must process: one per second passed
     * since the last call, so that periodic jobs of missed seconds are still scheduled. Empty if no second passed.
     */
    public List<Integer> getPeriodicSchedulingTicks() {
        long now = System.currentTimeMillis();
        List<Integer> ticks = new ArrayList<>();
        synchronized (lastPeriodicSchedulingLock) {
            if (lastPeriodicSchedulingTimestamp / 1000L == now / 1000L) {
                return ticks;
            }
            if (lastPeriodicSchedulingTimestamp <= 0) {
                // The first call yields only the current second as tick.
                lastPeriodicSchedulingTimestamp = now - 1;
            }
            // Example: last 5200, now 8100 gives ticks 6, 7, 8.
            while (lastPeriodicSchedulingTimestamp + 1000 <= now) {
                lastPeriodicSchedulingTimestamp += 1000;
                ticks.add((int) (lastPeriodicSchedulingTimestamp / 1000L));
            }
            lastPeriodicSchedulingTimestamp = now;
            int lastTick = (int) (now / 1000L);
            if (ticks.isEmpty() || lastTick != ticks.getLast()) {
                ticks.add(lastTick);
            }
        }
        return ticks;
    }

    /** Returns the encapsulated periodic scheduling data object. */
    public PeriodicSchedulingData getPeriodicSchedulingData() {
        return periodicSchedulingData;
    }

    /** Checks if progress data needs to be reported. */
    public boolean isProgressReportingNeeded() {
        return checkTimeHasPassed(
                PROGRESS_REPORTING_INTERVAL,
                () -> lastProgressReportingTimestamp,
                timestamp -> lastProgressReportingTimestamp = timestamp,
                lastProgressReportingLock);
    }

    /** Checks if a check for dead connectors needs to be triggered. */
    public boolean isDeadConnectorCheckNeeded() {
        return checkTimeHasPassed(
                DEAD_CONNECTOR_CHECK_INTERVAL,
                () -> lastDeadConnectorCheckTimestamp,
                timestamp -> lastDeadConnectorCheckTimestamp = timestamp,
                lastDeadConnectorCheckLock);
    }

    /** Updates the timestamp for subsequent checks for dead connectors. */
    public void updateLastDeadConnectorCheckTimesteamp() {
        // This sets the timestamp without lastDeadConnectorCheckLock, unlike
        // isDeadConnectorCheckNeeded.
        lastDeadConnectorCheckTimestamp = System.currentTimeMillis();
    }

    /** Returns the number of projects known to the scheduler, including currently invalid or locked ones. */
    public int getProjectCount() {
        return projectData.size();
    }

    /** Processes the round-robin selection of the next project parametrized by the given worker lane. */
    public Optional<ProjectSchedulingData> getNextProject(EWorkerLane workerLane,
                                                          ProjectSchedulingFilter schedulingFilter,
                                                          boolean firstCall) {
        LOGGER.traceEntry("Get next unlocked project. Scheduling filter: {} First call: {}", schedulingFilter,
                firstCall);

        // The maintenance project bypasses round-robin only on the first call of a selection.
        // Later calls fall through to normal rotation, where the maintenance project still appears
        // in list order.
        if (firstCall && projectData.containsKey(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID)) {
            ProjectSchedulingData maintenanceProject =
                    projectData.get(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
            if (!maintenanceProject.isInvalid() && shouldPreferMaintenanceJobs(maintenanceProject, schedulingFilter)) {
                LOGGER.trace("Exit with: {}", new Supplier[]{maintenanceProject::loadPublicProjectId});
                return Optional.of(maintenanceProject);
            }
        }

        synchronized (projectDataList) {
            // This tries at most one full rotation, and every attempt advances this lane's cursor.
            // The next call therefore resumes after the last project examined rather than
            // restarting at the front.
            for (int i = 0; i < projectDataList.size(); i++) {
                ProjectSchedulingData result = getNextProject(workerLane);

                LOGGER.trace("Trying project {} ({})",
                        new Supplier[]{result::loadPublicProjectId, result::getInternalProjectId});

                if (!schedulingFilter.isSchedulable(result.getInternalProjectId())) {
                    LOGGER.trace("Not schedulable by filter");
                    continue;
                }

                boolean invalid = result.isInvalid();
                if (!invalid) {
                    return LOGGER.traceExit("Exit with: {}", Optional.of(result));
                } else {
                    LOGGER.trace("Not schedulable because project is invalid");
                }
            }
        }

        return LOGGER.traceExit("Unable to find unlocked project: {}", Optional.empty());
    }

    private ProjectSchedulingData getNextProject(EWorkerLane lane) {
        // Each lane keeps its own round-robin cursor, so lanes rotate through projects
        // independently. A missing entry starts at the first project. An index past the end, left
        // over after the list shrank, wraps to zero. The caller must hold the lock on
        // projectDataList and the list must not be empty, or get and the modulo would fail.
        int projectDataListIndex = projectDataListIndexForLane.getOrDefault(lane, 0);
        if (projectDataListIndex >= projectDataList.size()) {
            projectDataListIndex = 0;
        }

        ProjectSchedulingData projectSchedulingData = projectDataList.get(projectDataListIndex);
        projectDataListIndex = (projectDataListIndex + 1) % projectDataList.size();
        projectDataListIndexForLane.put(lane, projectDataListIndex);
        return projectSchedulingData;
    }

    private boolean shouldPreferMaintenanceJobs(ProjectSchedulingData maintenanceProject,
                                                ProjectSchedulingFilter filter) {
        // This checks the partial lock before the filter and the job-count limit. A partially
        // locked maintenance project is never preferred and is left to normal rotation.
        if (maintenanceProject.isPartiallyLocked()) {
            return false;
        }
        if (!filter.isSchedulable(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID)) {
            return false;
        }
        int runningMaintenanceJobs = maintenanceProject.getAssignedJobCount();
        // This caps maintenance jobs at half the default-lane workers, rounded down and never
        // below one. For example, 5 workers allow 2 concurrent maintenance jobs and 1 worker
        // allows 1. A missing DEFAULT entry in workerCount would make the unboxing throw.
        int maxMaintenanceJobs = Math.max(1, workerCount.get(EWorkerLane.DEFAULT) / 2);
        return runningMaintenanceJobs < maxMaintenanceJobs;
    }

    /**
     * Ensures the list of projects being schedule is up-to-date. Initializes any projects not known, removes data of
     * projects that are no longer expected.
     */
    public void synchronizeProjects(Set<InternalProjectId> expectedProjects)
            throws StorageException, TriggerCompilationException {
        for (InternalProjectId projectId : expectedProjects) {
            // Projects without an index schema entry in their meta store are skipped. They are
            // neither created here, nor kept if they were absent before.
            if (isProjectReady(projectId)) {
                getOrCreateProjectSchedulingData(projectId);
            }
        }

        // Unexpected projects are removed only from the map here. The list is then rebuilt from
        // the map values, which restores comparator order with the maintenance project first and
        // drops the removed entries. Lane cursors are not reset, so getNextProject wraps any index
        // that is now out of range.
        synchronized (projectDataList) {
            // remove any projects that are no longer expected
            for (ProjectSchedulingData projectEntry : projectDataList) {
                if (!expectedProjects.contains(projectEntry.getInternalProjectId())) {
                    projectData.remove(projectEntry.getInternalProjectId());
                }
            }
            projectDataList.clear();
            projectDataList.addAll(projectData.values());
        }
    }

    /**
     * Returns whether the project with the internal ID is ready to be scheduled.
     */
    private boolean isProjectReady(InternalProjectId projectId)
            throws StorageException {
        if (SchedulingConstants.isMaintenance(projectId)) {
            return true;
        }

        // do not schedule non-existing projects
        return indexLayer.openRawProjectStorageSystem(projectId).openStore("_meta").get(
                StringUtils.stringToBytes(IndexSchema.class.getName())) != null;
    }

    /** Checks if any project has assigned jobs or non-periodic jobs scheduled. */
    public boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
        for (ProjectSchedulingData project : getProjectSchedulingDataSnapshot()) {
            if (project.getAssignedJobCount() > 0 || project.hasNonperiodicJobsScheduled()) {
                return true;
            }
        }

        return false;
    }

    /** Returns the overall job queue size. */
    public int getOverallJobQueueSize() {
        // Both sums work on a snapshot, so they add up per-project values read at slightly
        // different moments.
        return getProjectSchedulingDataSnapshot().stream().mapToInt(ProjectSchedulingData::getJobQueueSize).sum();
    }

    /** Returns the overall delayed job queue size. */
    public int getOverallDelayedJobQueueSize() {
        return getProjectSchedulingDataSnapshot().stream().mapToInt(ProjectSchedulingData::getDelayedJobQueueSize)
                .sum();
    }

    /** Returns all assigned jobs across all projects. */
    public List<JobDescriptor> getOverallAssignedJobs() {
        List<JobDescriptor> assignedJobs = new ArrayList<>();
        for (ProjectSchedulingData projectSchedulingData : getProjectSchedulingDataSnapshot()) {
            assignedJobs.addAll(projectSchedulingData.getAssignedJobs());
        }
        return assignedJobs;
    }

    /** Returns a snapshot copy of the current project scheduling data list. */
    public List<ProjectSchedulingData> getProjectSchedulingDataSnapshot() {
        synchronized (projectDataList) {
            return new ArrayList<>(projectDataList);
        }
    }

    /** Returns data for manipulation of completed revision support. */
    public PerformanceMetricsIndex.CompletedRevisionSupport getCompletedRevisionSupport() {
        return completedRevisionSupport;
    }

    /** Returns an access to the rate limiting support. */
    public RateLimitingSupport getRateLimitingSupport() {
        return rateLimitingSupport;
    }

    /** Invalidates the given project. */
    public void invalidateProject(InternalProjectId projectId) {
        synchronized (projectDataList) {
            // The map and the list are changed together under the list lock so round-robin never
            // sees a project missing from only one of them.
            if (projectData.remove(projectId) != null) {
                projectDataList.removeIf(projectData -> projectId.equals(projectData.getInternalProjectId()));
            }
        }

        // Setting this to zero forces the next discovery check to return true. It is written
        // under lastProjectDiscoveryLock, like the listener writes.
        synchronized (lastProjectDiscoveryLock) {
            this.lastProjectDiscoveryTimestamp = 0;
        }
    }

    /**
     * Returns the project offset factor for load balancing purposes.
     */
    public double getProjectOffsetFactor(InternalProjectId projectId) {
        // The maintenance project is kept out of load balancing and always gets an offset of zero.
        if (SchedulingConstants.isMaintenance(projectId)) {
            return 0;
        }

        synchronized (projectData) {
            // Because the comparator puts the maintenance project first, every entry after it is a
            // normal project. The result is this project's zero-based rank among normal projects
            // divided by their count. For example, the third of four normal projects gives 2 / 4 =
            // 0.5, so every value falls in [0, 1). The lock is needed because views of a
            // synchronized map must be iterated while holding the map itself.
            NavigableMap<InternalProjectId, ProjectSchedulingData> projectOnlyMap =
                    projectData.tailMap(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID, false);
            int projectIndex = projectOnlyMap.headMap(projectId, false).size();
            return (double) projectIndex / projectOnlyMap.size();
        }
    }
}
