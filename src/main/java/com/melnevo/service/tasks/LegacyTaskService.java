/*
 * Legacy task endpoints under the project path that forward each request to TaskService, which is
 * fetched from the ResourceContext on every call. GET by id reads one task. GET without an id
 * lists tasks, either plain or with a count. PUT creates or updates a task depending on the id,
 * then answers with a plain-text success response from LegacyApiUtils instead of any task data.
 */
package com.melnevo.service.tasks;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.task.Task;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Task service
 */
@Hidden
@LegacyApi
@Path("p/{project}/tasks")
public class LegacyTaskService extends ApiBase {

	/**
	 * Lets each method fetch a container-built TaskService for the current request rather than
	 * holding one in a field.
	 */
	@Context
	private ResourceContext resourceContext;

	/** @see TaskService#getTask */
	@GET
	@Path("{id}")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public TaskService.TaskWithDetailedFindings getTask(
				@Parameter(description = "ID of the requested task") @PathParam("id") int id)
			throws StorageException {
		TaskService taskService = resourceContext.getResource(TaskService.class);
		return taskService.getTask(id, null);
	}

	/**
	 * @see TaskService#getResolvedTasks(TaskServiceQueryOptions)
	 * @see TaskService#getTasksWithCount(TaskServiceQueryOptions)
	 */
	@GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public Object getTasks(@BeanParam TaskServiceQueryOptions params, @QueryParam("with-count") boolean withCount)
			throws StorageException {
		TaskService taskService = resourceContext.getResource(TaskService.class);
		// The return type is Object because the two branches yield different results: with-count
		// set to true gives getTasksWithCount, otherwise getResolvedTasks. A missing with-count
		// query parameter binds to false for a primitive boolean, so the plain list is the
		// default.
		if (withCount) {
			return taskService.getTasksWithCount(params);
		} else {
			return taskService.getResolvedTasks(params);
		}
	}

	/**
	 * @see TaskService#createTask(Task)
	 * @see TaskService#updateTask(int, boolean, Task)
	 */
	@PUT
	@Path("{id}")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public Response putTask(
				@Parameter(description = "ID of the task to create/update") @PathParam("id") int taskId,
				@RequestBody Task requestData,
				@QueryParam("keep-findings") boolean keepFindings) throws StorageException {
		TaskService taskService = resourceContext.getResource(TaskService.class);

		// An id of 0 creates a task, and keep-findings is ignored. Any other id, negative ones
		// included, updates that task with keepFindings passed through, false when the query
		// parameter is absent. For example, PUT tasks/0 creates a task, and PUT
		// tasks/17?keep-findings=true updates task 17.
		if (taskId == 0) {
			taskService.createTask(requestData);
		} else {
			taskService.updateTask(taskId, keepFindings, requestData);
		}

		return LegacyApiUtils.plainTextSuccess();
	}

}
