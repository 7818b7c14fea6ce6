/*
 * Serves one execution unit as JSON over a REST GET. The commit query parameter selects which
 * state of the execution unit index is opened, and the unit is then looked up by partition and
 * path. A unit that is missing at that state becomes a 404 rather than an empty response.
 */
package com.melnevo.service.tests;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/execution-units/{executionUnit}")
public class ExecutionUnitsService extends ApiBase {

	/** Returns an execution unit. */
	@GET
	@Path("partitions/{partition}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get execution unit", description = "Returns a execution unit.", tags = "Tests")
	public ExecutionUnit getExecutionUnit(
			@PathParam("executionUnit") @Parameter(description = "The execution unit to return.") UniformPath executableUnitPath,
			@PathParam("partition") @Parameter(description = "The partition of the execution unit") String partition,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// The commit parameter is turned into the history option that fixes which state of the
		// index is read, so the lookup reflects the data as of that commit.
		ExecutionUnitIndex testImplementationIndex = openProjectIndex(ExecutionUnitIndex.class,
				determineHistoryOptionExact(commit));
		// The lookup is keyed by the partition first and then the path, so a unit stored under a
		// different partition does not match.
		ExecutionUnit executionUnit = testImplementationIndex.getExecutionUnit(partition, executableUnitPath);
		if (executionUnit == null) {
			throw new NotFoundException("Execution unit " + executableUnitPath + " does not exist!");
		}
		return executionUnit;
	}

}
