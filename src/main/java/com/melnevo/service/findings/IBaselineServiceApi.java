package com.melnevo.service.findings;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.baseline.BaselineInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

/** JAX-RS contract of the baseline endpoints of a project. */
public interface IBaselineServiceApi {

	/** Returns all baselines of the project. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all baselines", description = "Returns all baselines of the project.", tags = "Baselines")
	List<BaselineInfo> getAllBaselines() throws StorageException;

	/** Returns the baseline with the given name. */
	@GET
	@Path("{baseline}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get baseline", description = "Returns the baseline with the given name.", tags = "Baselines")
	BaselineInfo getBaseline(@PathParam("baseline") String baseline) throws StorageException;

	/** Creates the baseline or updates it; a given old name renames the baseline. */
	@PUT
	@Path("{baseline}")
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Operation(summary = "Create or update baseline", description = "Creates or updates the baseline with the given name. If an old name is given, the baseline with that name is replaced.", tags = "Baselines")
	void createOrUpdateBaseline(@PathParam("baseline") String baseline,
			@Parameter(description = "The previous name of a renamed baseline.") @QueryParam("old-name") @Nullable String oldBaselineName,
			@RequestBody BaselineInfo newBaselineInfo) throws StorageException;

	/** Deletes the baseline with the given name. */
	@DELETE
	@Path("{baseline}")
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Operation(summary = "Delete baseline", description = "Deletes the baseline with the given name.", tags = "Baselines")
	void deleteBaseline(@PathParam("baseline") String baseline) throws StorageException;
}
