/*
 * Maps the legacy GET path p/{project}/element-churn/{uniformPath} onto
 * TokenElementChurnService.getDeltaAffectedFiles. JAX-RS binds t1, t2 and max-milliseconds into a
 * LegacyTimeRangeResourceServiceQueryOptions bean. The method then copies the path segment into
 * that bean, converts it to TimeRangeResourceServiceQueryOptions and passes the result on. The
 * path has to be stored before the conversion, because the conversion reads the field at that
 * moment.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Exposes {@link TokenElementChurnService#getDeltaAffectedFiles(TimeRangeResourceServiceQueryOptions)} at the legacy endpoint
 * {@code p/{project}/element-churn/*}.
 */
@Hidden
@LegacyApi
@Path("p/{project}/element-churn/")
public class LegacyTokenElementChurnService extends TimeRangeResourceServiceBase {

	/**
	 * Request-scoped JAX-RS context used to get a delegate whose injected members are filled.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns a list of {@link TokenElementChurnWithOriginInfo} objects for the given uniform path and commit
	 * (timestamp and branch). The endpoint either expects a start and an end timestamp or the duration (both
	 * provided via the {@link LegacyTimeRangeResourceServiceQueryOptions}).
	 */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get token element churn",
			description = "Provides a token element churn (i.e., the list of changed elements) for a given uniform path and time range.",
			tags = "Delta",
			responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.")
			})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TokenElementChurnWithOriginInfo> getTokenElementChurn(
			@BeanParam LegacyTimeRangeResourceServiceQueryOptions timeRangeParameters,
			@PathParam("uniformPath") UniformPath uniformPath) throws StorageException {
		TokenElementChurnService tokenElementChurnService = resourceContext.getResource(TokenElementChurnService.class);
		// The bean has no @PathParam for the path, so it must be set by hand before the next line;
		// otherwise the conversion would pass a null uniform path.
		timeRangeParameters.setUniformPath(uniformPath);
		// The conversion copies start, end, length (-1 when max-milliseconds is absent) and the
		// path into the constructor. Nothing here validates the range, so the documented 400 cases
		// come from the called service.
		return tokenElementChurnService.getDeltaAffectedFiles(timeRangeParameters.toTimeRangeQueryOptions());
	}
}
