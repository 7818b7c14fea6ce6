/*
 * Exposes REST endpoints that list, add and remove metric descriptors kept in the project's spec
 * item metric index. Each endpoint delegates to helpers inherited from the list-service base.
 * Those helpers reach the index only through getIndex and identify entries by the key that
 * getElementKey returns. Create and delete also call permission hooks, which do nothing here, so
 * each change affects only the index. SpecItemMetricsLastUpdatedContributor opens the same index
 * class.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.requirements_tracing.index.SpecItemMetricIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import com.melnevo.core.permissions.roles.EProjectPermission;

/**
 * Service that is responsible to manage the set of all available spec item
 * metrics for the current project.
 */
@Path("api/projects/{project}/spec-items/metrics")
public class SpecItemMetricsService extends ValueIndexListServiceBase<IssueMetricDescriptor> {

	@GET
	@Operation(summary = "Get spec item metrics", description = "Retrieves a list of spec item metric descriptors "
			+ "available in the system.", tags = { "Specification Items", "Metrics" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<IssueMetricDescriptor> getSpecItemMetrics() throws StorageException {
		// Reads all index entries and keeps the second component of each, which gives the
		// descriptor list this method returns.
		return getIndex().getAllEntries().extractSecondList();
	}

	/**
	 * Viewing needs VIEW, but creating and deleting need the separate EDIT_SPEC_ITEM_QUERIES
	 * permission.
	 */
	@POST
	@Operation(summary = "Create spec item metric", description = "Creates a spec item metric descriptor in the system.", tags = {
			"Specification Items", "Metrics" })
	@RequiresProjectPermission(EProjectPermission.EDIT_SPEC_ITEM_QUERIES)
	public void createSpecItemMetricDescriptor(
			@RequestBody(required = true) IssueMetricDescriptor issueMetricDescriptor) throws StorageException {
		// The inherited helper stores the descriptor and calls the createPermissions hook, which
		// is empty for this service.
		createElementAndPermissions(issueMetricDescriptor);
	}

	@DELETE
	@Path(value = "{specItemMetricName}")
	@Operation(summary = "Delete spec item metric", description = "Deletes a spec item metric descriptor from the system.", tags = {
			"Specification Items", "Metrics" }, responses = {
					@ApiResponse(responseCode = "404", description = "Spec item metric with given name could not be found.") })
	@RequiresProjectPermission(EProjectPermission.EDIT_SPEC_ITEM_QUERIES)
	public void deleteSpecItemMetricDescriptor(
			@Parameter(description = "Name of the spec item metric to delete") @PathParam( value = "specItemMetricName") String specItemMetricName) throws StorageException {
		// The lookup uses the name as the key, matching getElementKey. An unknown name stops the
		// request with the documented 404 before anything is deleted.
		IssueMetricDescriptor metricDescriptor = getElementWithExistsCheck(specItemMetricName);
		// Removes the descriptor that was found, not one built from the path, and then calls the
		// empty deletePermissions hook.
		deleteElementAndPermissions(metricDescriptor);
	}

	@Override
	protected String getElementKey(IssueMetricDescriptor element) {
		// The descriptor name is its key, so the delete path segment must equal the stored name.
		return element.getName();
	}

	@Override
	protected ValueIndexBase<IssueMetricDescriptor> getIndex() throws StorageException {
		// Opens the index anew on each call from project storage, passing the null argument
		// through unchanged.
		return openProjectIndex(SpecItemMetricIndex.class, null);
	}

	@Override
	protected void createPermissions(IssueMetricDescriptor newElement) {
		// No permissions related to spec item metrics have to be created
	}

	@Override
	protected void deletePermissions(IssueMetricDescriptor deletedElement) {
		// No permissions related to spec item metrics have to be deleted
	}
}
