/*
 * Serves the tasks slide of a report: the GET endpoint hands out a slide with default settings,
 * and the POST endpoint computes the tasks to show. For the POST, the project's task index is
 * loaded and the tasks are narrowed by their status-update time against the report baseline, then
 * by status, then by tags. The remaining tasks are sorted by id and returned with the project id
 * and the comment render data of the slide.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.TasksSlide;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;

/** Service to render tasks slides */
@Path("api/reports/{reportId}/slides/")
public class TasksSlideService extends SlideServiceBase {

	/** Returns a task slide with default settings. */
	@GET
	@Path("tasks-slide")
	@Operation(summary = "Returns a tasks slide with default settings", tags = { "Reporting", "Slides" })
	@RequiresNoPermission
	public TasksSlide getTasksSlide() {
		// Needs no permission and reads no storage; the slide carries only its default settings.
		return new TasksSlide();
	}

	/**
	 * Returns rendering data for tasks {@link TasksSlide} based on request parameters
	 */
	@POST
	@Path("tasks-slide")
	@Operation(summary = "Returns rendering data for tasks slide based on request parameters", tags = { "Reporting",
			"Slides" })
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = {
			EBasicPermission.EDIT })
	public TasksSlide.TasksSlideResult createTaskSlideResultForSlide(
			SlideRenderRequestContent<TasksSlide.TasksSlideParameters> requestContent)
			throws StorageException {
		return loadRenderData(requestContent);
	}

	/**
	 * The order of filters does not change the result, but the baseline relation goes first
	 * because it can return an empty list at once.
	 */
	private TasksSlide.TasksSlideResult loadRenderData(
			SlideRenderRequestContent<TasksSlide.TasksSlideParameters> renderRequest) throws StorageException {
		IStorageInfo projectAwareStorageInfo = resolveProjectAndReturnLocalStorageInfo(
				renderRequest.getParameters().getProjectBranchPath());

		// The task index comes from the storage of the project named in the slide parameters, so
		// the tasks belong to that project and branch path only.
		TaskIndex taskIndex = projectAwareStorageInfo.getProjectStorageSystem().openProjectIndex(TaskIndex.class, null);
		List<Task> tasks = taskIndex.getAllTasks();

		// The baseline timestamp comes from the report profile, not from the slide parameters, so
		// every tasks slide in a report splits at the same point in time.
		tasks = filterTasksByBaselineRelation(tasks, renderRequest.getParameters().getBaselineRelation(),
				renderRequest.getReportProfile().getBaselineWithType().getTimestamp());

		List<ETaskStatus> requestedStatuses = renderRequest.getParameters().getTaskStatuses();
		// Requested statuses are put in a set, so a status listed twice counts once.
		tasks = TaskUtils.filterTasksByStatus(tasks, new HashSet<>(requestedStatuses));
		// A task is kept only if it carries every requested tag, so an empty tag list keeps all
		// tasks. Sorting by numeric id gives a stable order, for example ids 7, 2, 5 become 2, 5,
		// 7.
		tasks = tasks
				.stream()
				.filter(task -> task.getTags().containsAll(renderRequest.getParameters().getTaskTags()))
				.sorted(Comparator.comparingInt(Task::getId))
				.collect(Collectors.toList());

		// The project id is sent as a string beside the tasks, and the comment data is computed
		// from the same project storage.
		return new TasksSlide.TasksSlideResult(tasks,
				renderRequest.getParameters().getProjectBranchPath().getProjectId().toString(),
				calculateCommentRenderData(renderRequest.getParameters().getComments(),
						renderRequest.getParameters().getProjectBranchPath(), renderRequest.getReportProfile(),
						projectAwareStorageInfo));
	}

	/**
	 * Returns the tasks that were changed before the report timestamp in case of
	 * {@link TasksSlide.EBaselineRelation#BEFORE} and vice-versa for {@link TasksSlide.EBaselineRelation#AFTER}
	 */
	private static List<Task> filterTasksByBaselineRelation(List<Task> tasks,
			List<TasksSlide.EBaselineRelation> baselineRelation, long reportTimestamp) {
		// No relation selected means no task matches, so the slide shows an empty list instead of
		// every task.
		if (baselineRelation.isEmpty()) {
			return Collections.emptyList();
		}

		// When every relation is requested (BEFORE and AFTER), no timestamp filter applies. Repeated
		// entries are counted once.
		if (new HashSet<>(baselineRelation).size() == TasksSlide.EBaselineRelation.values().length) {
			return tasks;
		}

		// Only the first entry matters here, since a single distinct relation is the only case left.
		switch (baselineRelation.get(0)) {
		// The boundary belongs to AFTER. With a report timestamp of 1000, a task last updated at
		// 1000 is kept here, and one updated at 999 goes to BEFORE.
		case AFTER:
			return tasks.stream().filter(task -> task.getLastStatusUpdate() >= reportTimestamp)
					.collect(Collectors.toList());
		case BEFORE:
			return tasks.stream().filter(task -> task.getLastStatusUpdate() < reportTimestamp)
					.collect(Collectors.toList());
		default:
			// Reached for any relation value other than AFTER and BEFORE; JAX-RS turns this
			// exception into an HTTP 400 response.
			throw new BadRequestException("Required baseline relation does not exist");
		}
	}

}
