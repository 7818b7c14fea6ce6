/*
 * Appends the current user's comment, stamped with the current time in epoch milliseconds, to an
 * existing task of the project and writes the whole task back to the task index.
 */
package com.melnevo.service.tasks;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

/** Adds comments of the current user to tasks. */
@Path("api/projects/{project}/tasks/{task}/comments")
public class TaskCommentService extends ApiBase {

	/** Adds the comment to the task. */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Add comment to task", description = "Adds a comment to the task specified by ID.",
			tags = "Tasks")
	public void addCommentToTask(@Parameter(description = "ID of the task") @PathParam("task") int taskId,
			@RequestBody(description = "The comment text", required = true) String comment) throws StorageException {
		// Blank text such as "  " is rejected with a 400 before any index is opened.
		if (comment == null || comment.isBlank()) {
			throw new BadRequestException("The comment must not be empty.");
		}
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		Task task = taskIndex.getTask(taskId);
		// An unknown ID gives a 404 and leaves the index unchanged.
		if (task == null) {
			throw new NotFoundException("Task " + taskId + " does not exist.");
		}
		// The false flag marks a user comment, unlike the status and resolution change comments
		// that TaskService adds with true.
		task.addComment(new Task.Comment(getUser().getUsername(), DateTimeUtils.now().toEpochMilli(), comment, false));
		// Stores the changed task back under its ID, as TaskService does after its updates.
		taskIndex.setTask(task);
	}
}
