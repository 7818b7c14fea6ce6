package org.solmerio.engine.index.run.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Filters to select supported projects that can be scheduled, as well as
 * controlling the scheduling mode of a worker.
 */
@ExportToTypeScript
public class ProjectSchedulingFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Choose which kind of jobs to schedule. */
	@JsonProperty("schedulingMode")
	@ExportAsType("string")
	private ESchedulingMode schedulingMode = ESchedulingMode.ALL;

	/** Explicitly pause scheduling for specific projects only. */
	@JsonProperty("pausedProjects")
	private final Set<String> pausedProjects = new HashSet<>();

	/** Returns the scheduling mode. */
	public ESchedulingMode getSchedulingMode() {
		return schedulingMode;
	}

	public void setSchedulingMode(ESchedulingMode schedulingMode) {
		this.schedulingMode = schedulingMode;
	}

	public void pauseProject(String projectId) {
		pausedProjects.add(projectId);
	}

	public void resumeProject(String projectId) {
		pausedProjects.remove(projectId);
	}

	/** Check if the project is paused. */
	public boolean isProjectPaused(String projectId) {
		return pausedProjects.contains(projectId);
	}

	/** Pauses scheduling for the given project. */
	public void pauseProject(IProjectId projectId) {
		pauseProject(projectId.toString());
	}

	/** Resumes scheduling for the given project. */
	public void resumeProject(IProjectId projectId) {
		resumeProject(projectId.toString());
	}

	/** Check whether the given project can currently be scheduled. */
	public boolean isSchedulable(IProjectId projectId) {
		return isSchedulable(projectId.toString());
	}

	/** Check whether the given project can currently be scheduled. */
	public boolean isSchedulable(String projectId) {
		switch (schedulingMode) {
		case ALL:
			// In ALL mode only the paused set decides; the paused set is ignored by the other
			// modes.
			return !pausedProjects.contains(projectId);
		case MAINTENANCE_ONLY:
			// Maintenance-only mode schedules the maintenance project even if it is listed as
			// paused.
			return SchedulingConstants.isMaintenance(projectId);
		default:
			// PAUSED and any other mode schedule nothing.
			return false;
		}
	}

	/** Utility method to resume a project if it is paused. */
	public static void resumeProjectIfPaused(String projectName, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		modifyProjectSchedulingFilter(globalStorageSystem, projectSchedulingFilter -> {
			// Removing from a set is harmless if the project is absent, so the check only avoids
			// an unneeded change.
			if (projectSchedulingFilter.isProjectPaused(projectName)) {
				projectSchedulingFilter.resumeProject(projectName);
			}
		});
	}

	/** Utility method to resume a project if it is paused. */
	public static void resumeProjectIfPaused(IProjectId projectId, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		resumeProjectIfPaused(projectId.toString(), globalStorageSystem);
	}

	/** Sets the scheduling mode of all workers for the given reason. */
	public static void setSchedulerMode(ESchedulingMode schedulingMode, SchemaAwareStorageSystem globalStorageSystem,
			String reason) throws StorageException {
		LOGGER.warn("Setting the scheduling mode to " + schedulingMode + ": " + reason);
		modifyProjectSchedulingFilter(globalStorageSystem, filter -> filter.setSchedulingMode(schedulingMode));
	}

	/** Removes all paused projects but the given ones (e.g. the projects a user may see). */
	public void retainOnlyVisibleProjects(Collection<InternalProjectId> visibleProjects) {
		pausedProjects.retainAll(CollectionUtils.map(visibleProjects, InternalProjectId::toString));
	}

	/**
	 * Returns a copy of this filter that names the paused projects by the primary public ids of the given projects;
	 * paused projects that are not given are left out.
	 */
	public ProjectSchedulingFilter replaceInternalIdsByPublicIds(List<ProjectInfo> projects) {
		ProjectSchedulingFilter filter = new ProjectSchedulingFilter();
		filter.schedulingMode = schedulingMode;
		for (ProjectInfo project : projects) {
			if (pausedProjects.contains(project.getInternalId().toString())) {
				filter.pausedProjects.add(project.getPrimaryPublicId().toString());
			}
		}
		return filter;
	}

	public static void modifyProjectSchedulingFilter(SchemaAwareStorageSystem globalStorageSystem,
			Consumer<ProjectSchedulingFilter> schedulingFilterConsumer) throws StorageException {
		WorkerIndex workerIndex = globalStorageSystem.openGlobalIndex(WorkerIndex.class, null);

		// Read, modify, write without a lock: two concurrent callers can overwrite each other's
		// change.
		ProjectSchedulingFilter schedulingFilter = workerIndex.getSchedulingFilterAccess().get();
		schedulingFilterConsumer.accept(schedulingFilter);
		// The filter is written back even if the consumer changed nothing.
		workerIndex.getSchedulingFilterAccess().set(schedulingFilter);
	}

	/** Mode of project scheduling. */
	@ExportToTypeScript
	public enum ESchedulingMode {

		/** Schedule all jobs from non-paused projects. */
		ALL("all jobs"),

		/** Schedule only maintenance jobs. */
		MAINTENANCE_ONLY("maintenance jobs only"),

		/** Do not schedule any jobs. */
		PAUSED("no jobs");

		/** Name of the mode for front-end display. */
		@JsonProperty("readableName")
		private final String readableName;

		private ESchedulingMode(String readableName) {
			this.readableName = readableName;
		}

	}
}
