/*
 * Serves administrators the display names of committers active in the last 90 days, either across
 * all projects (GET) or limited to a posted set of project IDs (POST). Both endpoints build a
 * fresh CommitterDataCollector on the service's index layer for each request and return its list
 * directly. They differ only in the project set handed to collectCommitterNames.
 */
package org.solmerio.engine.service.license;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.usage_data.EUserActivityPeriods;
import com.melnevo.index.usage_data.CommitterDataCollector;
import com.melnevo.index.usage_data.CommitterDisplayName;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Endpoint for committer names
 */
@Path("api/license/active-committer-names")
public class CommitterNamesService extends ApiBase {

	/** Calculates and returns a list of all committer names active over a period of the last 90 days. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns active committers across all projects", tags = { "License" }, description = "Returns all committers of the last 90 days (across all projects) that contribute to the license volume")
	public List<CommitterDisplayName> getListOfActiveCommitters() throws StorageException {
		// Passing an empty project set is what makes the GET cover every project, the same result
		// the POST endpoint documents for an empty request body.
		CommitterDataCollector committerDataCollector = new CommitterDataCollector(serviceInfo.getIndexLayer());
		return committerDataCollector.collectCommitterNames(EUserActivityPeriods.LAST_90DAYS, CollectionUtils.emptySet());
	}

	/** Calculates and returns a list of all committer names active for a number of projects in the last 90 days. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns active committers for the given primary project IDs", tags = { "License" }, description = "For the given list of primary project IDs, returns all committers of the last 90 days that contribute to the license volume. " +
			"If an empty list is provided, all projects will be included (which is equivalent to performing a  GET query).")
	public List<CommitterDisplayName> getListOfActiveCommittersForProjects(
			@RequestBody(required = true) Set<String> projectIds
	) throws StorageException {
		CommitterDataCollector committerDataCollector = new CommitterDataCollector(serviceInfo.getIndexLayer());
		// The request body is required, but an empty set is still accepted and widens the query to
		// all projects rather than returning nothing, as the endpoint description states.
		return committerDataCollector.collectCommitterNames(EUserActivityPeriods.LAST_90DAYS, projectIds);
	}

}
