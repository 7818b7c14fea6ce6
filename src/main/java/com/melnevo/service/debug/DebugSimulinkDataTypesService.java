/*
 * Serves a GET endpoint that returns, as plain text, the resolved Simulink output data types
 * stored for one model path in a project index. The caller's optional commit picks the history
 * point at which the index is opened, the index is looked up by uniform path, and the stored
 * value's string form is returned.
 */
package com.melnevo.service.debug;

import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

/**
 * Service for debugging Simulink data types.
 */
@Path("api/projects/{project}/debug/simulinkdatatypes/{uniformPath}")
public class DebugSimulinkDataTypesService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resolved Simulink output data types", description = "Returns a string representation of the resolved Simulink output data types.", tags = {
			"Debugging",
			"Simulink"
	})
	public String getDebugContent(@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// determineHistoryOption turns the optional t parameter into the history point the index
		// is read at, so the same path can give different results for different commits.
		SimulinkOutputDataTypeIndex index = getProjectStorageSystem()
				.openProjectIndex(SimulinkOutputDataTypeIndex.class, determineHistoryOption(commit));

		SimulinkResolvedDataTypes resolvedDataTypes = index.getValue(uniformPath);
		// A null value means the index has no entry for this path at that commit, which is
		// reported as a 404 rather than an empty body.
		if (resolvedDataTypes == null) {
			throw new NotFoundException("No resolved data types for model " + uniformPath + " found!");
		}

		// The text format is set entirely by SimulinkResolvedDataTypes.toString.
		return resolvedDataTypes.toString();
	}

}
