/*
 * Declares a JAX-RS GET endpoint under a project's debug path for one model, addressed by its
 * uniform path and annotated to require VIEW permission on that project. Its optional "t" query
 * parameter binds to an unresolved commit descriptor with the same type and description as the
 * Simulink data types debug endpoint. The return type is a plain string, and storage failures
 * surface as a checked StorageException.
 */
package com.melnevo.service.debug;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for debugging Simulink dimensions.
 */
@Path("api/projects/{project}/debug/simulinkdimensions/{uniformPath}")
public class DebugSimulinkDimensionService extends ApiBase {

	/**
	 * Debug endpoint for signal dimensions. It requires VIEW permission on the project and accepts
	 * the same "t" commit parameter as the data types endpoint.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resolved Simulink signal dimensions", description = "Returns a string representation of the resolved Simulink signal dimensions.", tags = {
			"Debugging",
			"Simulink"
	})
	public String getDebugContent(@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		return null;
	}
}
