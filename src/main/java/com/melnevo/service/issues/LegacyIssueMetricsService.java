/*
 * Keeps an older PUT route for saving a stored issue query descriptor. It delegates the save to
 * IssueQueriesService and then answers with a plain-text success response.
 */
package com.melnevo.service.issues;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.query.StoredQueryDescriptor;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

@Hidden
@LegacyApi
@Path("p/{project}/issue-metrics")
public class LegacyIssueMetricsService {

	/**
	 * Used to obtain IssueQueriesService as a JAX-RS-managed resource, so the fields it gets by
	 * injection are set up for the current request.
	 */
	@Context
	private ResourceContext resourceContext;

	/** See {@link IssueQueriesService#saveIssueQueryDescriptor}. */
	@PUT
	@Operation(summary = "Save issue query", description = "Saves an issue query descriptor in the system.")
	@RequiresProjectPermission(EProjectPermission.EDIT_ISSUE_QUERIES)
	public Response saveIssueQueryDescriptor(
			@RequestBody(required = true) StoredQueryDescriptor issueQueryDescriptor)
			throws StorageException {
		IssueQueriesService issueQueriesService = resourceContext.getResource(IssueQueriesService.class);
		issueQueriesService.saveIssueQueryDescriptor(issueQueryDescriptor);
		// A StorageException from the save propagates before this line, so the success text is
		// only sent once the save has returned normally.
		return LegacyApiUtils.plainTextSuccess();
	}

}
