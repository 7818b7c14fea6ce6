/*
 * Serves a hidden legacy GET request for the token element churn of a uniform path over a time
 * range. Time-range query parameters bind into a LegacyTimeRangeResourceServiceQueryOptions bean,
 * and the path from the URL is written into that bean. The bean is then converted to query options
 * for TokenElementChurnService, whose returned collection is sent back as a stream.
 */
package com.melnevo.service.resource;

import org.solmerio.engine.service.resource.TokenElementChurnService;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.service.base.LegacyTimeRangeResourceServiceQueryOptions;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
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

import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service that provides the token element churn for a uniform path and time range. */
@Hidden
@LegacyApi
@Path("p/{project}/element-churn/")
public class LegacyTokenElementChurnService extends TimeRangeResourceServiceBase {

	/**
	 * Source of the container-managed TokenElementChurnService used per request.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * The two documented 400 responses describe checks on the time-range options; this handler
	 * does not perform them itself, they happen further along the options and delegate path.
	 */
	@Operation(
			summary = "Get token element churn",
			description = "Provides a token element churn (i.e., the list of changed elements) for a given uniform path and time range.",
			tags = "Delta",
			responses = { @ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") }
	)
	@GET
	@Path("{uniformPath: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Stream<TokenElementChurnWithOriginInfo> getTokenElementChurn(
			@BeanParam LegacyTimeRangeResourceServiceQueryOptions timeRangeParameters,
			@PathParam("uniformPath") UniformPath uniformPath) throws StorageException {
		TokenElementChurnService tokenElementChurnService = resourceContext.getResource(TokenElementChurnService.class);
		// Must run before toTimeRangeQueryOptions: the path arrives as a separate URL parameter,
		// and the bean is the only thing passed to the conversion, so without this step the
		// options would lack the path.
		timeRangeParameters.setUniformPath(uniformPath);

		// The delegate returns a collection, which is exposed as a stream for the response body.
		return tokenElementChurnService.getDeltaAffectedFiles(timeRangeParameters.toTimeRangeQueryOptions()).stream();
	}
}
