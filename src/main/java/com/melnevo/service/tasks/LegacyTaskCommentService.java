/*
 * Legacy endpoint that takes a PUT whose body is the comment text and hands it, with the task id
 * from the path, to TaskCommentService. The request is only delegated; the sole check here is the
 * project VIEW permission.
 */
package com.melnevo.service.tasks;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Adds comments to tasks.
 */
@Hidden
@LegacyApi
@Path("p/{project}/comment-task/{task}")
public class LegacyTaskCommentService extends ApiBase {

	/**
	 * The runtime injects this, and TaskCommentService is fetched through it so the container
	 * builds that resource with its own injections filled in, which a plain constructor call would
	 * not do.
	 */
	@Context
	private ResourceContext resourceContext;

	@PUT
	@Operation(summary = "Add comment to task", description = "Adds a comment to the task specified by ID.")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public void addCommentToTask(@PathParam("task") int taskId,
								 @RequestBody(required = true) String comment)
			throws StorageException {
		TaskCommentService service = resourceContext.getResource(TaskCommentService.class);
		service.addCommentToTask(taskId, comment);
	}
}
