/*
 * Serves REST endpoints that list, create and delete test metric descriptors held in the project's
 * test query metric index. All three endpoints go through helpers inherited from the list-service
 * base, which reach storage only through getIndex. Entries are keyed by descriptor name, so the
 * name in the delete path has to match a stored descriptor. The permission hooks on create and
 * delete are empty, so only the index changes.
 */
package com.melnevo.service.tests;

import com.melnevo.index.tests.TestQueryMetricIndex;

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
 * Service that is responsible to manage the set of all available test metrics
 * for the current project.
 */
@Path("api/projects/{project}/tests/metrics")
public class TestMetricsService extends ValueIndexListServiceBase<IssueMetricDescriptor> {

	@GET
	@Operation(summary = "Get test metrics", description = "Retrieves a list of test metric descriptors available in the system.", tags = {
			"Tests", "Metrics" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<IssueMetricDescriptor> getTestMetrics() throws StorageException {
		// Loads every entry in the index and keeps the second component of each, which is the
		// descriptor list returned to the caller.
		return getIndex().getAllEntries().extractSecondList();
	}

	/**
	 * Writes need EDIT_TEST_QUERIES, which is stricter than the VIEW needed to read.
	 */
	@POST
	@Operation(summary = "Create test metric", description = "Creates a test metric descriptor in the system.", tags = {
			"Tests", "Issues" })
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public void createTestMetricDescriptor(@RequestBody(required = true) IssueMetricDescriptor testMetricDescriptor)
			throws StorageException {
		// The inherited helper stores the descriptor in the index from getIndex and runs the
		// createPermissions hook, which has no effect here.
		createElementAndPermissions(testMetricDescriptor);
	}

	@DELETE
	@Path(value = "{testMetricName}")
	@Operation(summary = "Delete test metric", description = "Deletes a test metric descriptor from the system.", tags = {
			"Metrics", "Tests" }, responses = {
					@ApiResponse(responseCode = "404", description = "Test metric with given name could not be found.") })
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public void deleteTestMetricDescriptor(
			@Parameter(description = "Name of the test metric to delete") @PathParam( value = "testMetricName") String testMetricName) throws StorageException {
		// The name is resolved against the index first, so a missing name fails with the
		// documented 404 and nothing is removed.
		IssueMetricDescriptor metricDescriptor = getElementWithExistsCheck(testMetricName);
		// Deletes the stored descriptor that the lookup returned, then calls the empty
		// deletePermissions hook.
		deleteElementAndPermissions(metricDescriptor);
	}

	@Override
	protected ValueIndexBase<IssueMetricDescriptor> getIndex() throws StorageException {
		// Each call opens the test query metric index from project storage, with the null argument
		// passed as is.
		return openProjectIndex(TestQueryMetricIndex.class, null);
	}

	@Override
	protected String getElementKey(IssueMetricDescriptor element) {
		// Keys entries by name, which makes the name what the delete lookup matches.
		return element.getName();
	}

	@Override
	protected void createPermissions(IssueMetricDescriptor newElement) {
		// No permissions related to test metrics have to be created
	}

	@Override
	protected void deletePermissions(IssueMetricDescriptor deletedElement) {
		// No permissions related to test metrics have to be deleted
	}

}
