/*
 * Exposes a PUT endpoint that checks the consistency of a posted commit granularity configuration
 * and reports the outcome through its return value. A consistent configuration yields no body,
 * while an inconsistent one yields the exception message as the body.
 */
package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

/** Provides means to validate the granularity for a project or report. */
@Path("api/analysis-granularity/validation")
public class GranularityValidationService {
	/**
	 * The endpoint requires the MAY_CONFIGURE_PROJECTS complex permission.
	 */
	@PUT
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Operation(summary = "Validates an analysis granularity", description = "Validates a given analysis granularity configuration", tags = "Project", responses = {
			@ApiResponse(responseCode = "204", description = "In case of a successful validation"),
			@ApiResponse(responseCode = "200", description = "An error message in case of validation errors") })
	public static String validateAnalysisGranularity(
			@RequestBody(required = true) CommitGranularityConfiguration granularityConfiguration) {
		try {
			// checkConsistency signals problems by throwing ProjectConfigurationException.
			granularityConfiguration.checkConsistency();
			// Returning null from a JAX-RS resource method produces an empty 204 response, which
			// matches the documented success case.
			return null;
		} catch (ProjectConfigurationException e) {
			// The message becomes the 200 response body, so validation failures do not surface as
			// HTTP errors.
			return e.getMessage();
		}
	}

}
