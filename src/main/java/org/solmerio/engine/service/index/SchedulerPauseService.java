package org.solmerio.engine.service.index;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Provides information and interaction with the scheduler (such as paused projects). */
@Path("api/scheduler")
public class SchedulerPauseService extends ApiBase {

	/** {@link Logger}. */
	private static final Logger LOGGER = LogManager.getLogger();
	
	/** Unique name used for the global pause lock. */
	private static final String SCHEDULER_LOCK_ID = "scheduler-pause-lock";

	/** returns the current filtering status of the scheduler. visible to everyone */
	@GET
	@Path("mode")
	@Operation(summary = "Get scheduler filtering status", description = "Returns the current filtering status of the scheduler.", tags = "System")
	@RequiresNoPermission
	public ProjectSchedulingFilter getCurrentSchedulingFilter()
			throws StorageException {
		// Callable without any permission, so the returned filter is first reduced to visible
		// projects and then expressed with public ids, keeping internal ids hidden.
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);
		ProjectSchedulingFilter projectSchedulingFilter = workerIndex
				.getSchedulingFilterAccess().get();

		List<ProjectInfo> visibleProjects = getPermissions()
				.getVisibleProjects(true, true);
		projectSchedulingFilter.retainOnlyVisibleProjects(CollectionUtils.map(
				visibleProjects, ProjectInfo::getInternalId));
		return projectSchedulingFilter
				.replaceInternalIdsByPublicIds(visibleProjects);
	}

	/** pauses or resumes the build scheduling for a project */
	@PUT
	@Path("projects/{project}")
	@Operation(summary = "Set project scheduling", description = "Pauses or resumes the scheduling for a specific project.", tags = {
			"Project", "System" })
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void processProjectRequest(
			@PathParam("project") PublicProjectId projectId,
			@RequestBody EProjectScheduleCommand projectScheduleRequest)
			throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		InternalProjectId internalProjectId = projectIndex
				.resolveToInternalId(projectId);

		// The read-modify-write of the filter must hold the shared scheduler lock; otherwise a
		// concurrent pause or mode change could overwrite this update.
		Lock lock = serviceInfo.getLockProvider()
				.obtainLock(SCHEDULER_LOCK_ID);
		lock.lock();
		try {
			ProjectSchedulingFilter filter = workerIndex
					.getSchedulingFilterAccess().get();
			// Any command other than PAUSE resumes the project.
			if (projectScheduleRequest == EProjectScheduleCommand.PAUSE) {
				filter.pauseProject(internalProjectId);
			} else {
				filter.resumeProject(internalProjectId);
			}
			// Changes to the filter take effect only once it is written back.
			workerIndex.getSchedulingFilterAccess().set(filter);
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Commands for pausing and resuming a project.
	 */
	@ExportToTypeScript
	public enum EProjectScheduleCommand {
		/**
		 * Pauses the scheduling of a project while not affecting the globally
		 * selected mode.
		 */
		PAUSE, UNPAUSE
	}

	/**
	 * Sets the filtering status of the scheduler.
	 */
	@PUT
	@Path("mode")
	@Operation(summary = "Set scheduler filtering status", description = "Sets the filtering status of the scheduler", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void processSchedulingModeChangeRequest(
			@RequestBody ProjectSchedulingFilter.ESchedulingMode schedulingMode)
			throws StorageException {
		// The mode change is logged with this fixed reason.
		setSchedulerMode(schedulingMode, getIndexLayer(),
				serviceInfo.getLockProvider(), "Requested by API");
	}

	/**
	 * Sets the mode of the scheduler handling project filtering
	 * 
	 * @param schedulingMode
	 *            the filter type to use
	 * @param indexLayer
	 *            index layer for the respective instance
	 * @param lockProvider
	 *            lock provider for the instance
	 * @param logMessage
	 *            message describing the setting reason. Will be logged.
	 */
	public static void setSchedulerMode(
			ProjectSchedulingFilter.@NonNull ESchedulingMode schedulingMode,
			@NonNull IndexLayer indexLayer,
			@NonNull ILockProvider lockProvider, @NonNull String logMessage)
					throws StorageException {
		// Uses the same lock id as the per-project pause, so mode changes and pauses never
		// interleave their read-modify-write of the filter.
		WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		Lock lock = lockProvider.obtainLock(SCHEDULER_LOCK_ID);
		lock.lock();
		try {
			ProjectSchedulingFilter filter = workerIndex
					.getSchedulingFilterAccess().get();
			// Only the mode changes; paused projects stored in the filter are kept.
			filter.setSchedulingMode(schedulingMode);

			workerIndex.getSchedulingFilterAccess().set(filter);
			LOGGER.info("Scheduler mode changed to '{}', reason: {}",
					schedulingMode.toString(), logMessage);
		} finally {
			lock.unlock();
		}
	}

}
