/*
 * Keeps the badge reachable under an older, hidden path by forwarding each request to
 * TgaBadgeService. The handler gets a TgaBadgeService instance from the JAX-RS resource context.
 * It stores the issueId query parameter in the request options and wraps the returned SVG bytes in
 * a 200 response. Here the issue id arrives as its own query parameter rather than inside the TGA
 * request options.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/** Legacy endpoint for the TGA badge, delegating to {@link TgaBadgeService}. */
@Hidden
@LegacyApi
@Path("p/{project}/tga-badge.svg")
public class LegacyTgaBadgeService {

	/**
	 * Injected by JAX-RS; getResource on it yields a TgaBadgeService whose injected fields are
	 * filled in, which an instance created with new would not have.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * The method accepts any requested media type, but the response always carries the SVG content
	 * type that is set explicitly below.
	 */
	@GET
	@Badge
	@Operation(summary = "Get test gap badge", description = "Calculates the test gap badge for the given path or the given issue ID and returns the value as an SVG badge.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({
			"*/*"
	})
	public Response getTestGapBadge(
			@Parameter(description = "Issue ID to create the test badge for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\". For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged.") @QueryParam("issueId")
			String issueId,
			@Parameter(description = "Allows to specify badge format") @QueryParam("format")
			String format,
			@BeanParam
			TgaCoverageSourceQueryParameters coverageParameters,
			@BeanParam
			IssueTgaParameters issueTgaParameters,
			@BeanParam
			TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam
			TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam
			TgaRequestAssessmentQueryOption assessmentOptions
	) throws StorageException, RepositoryException {
		TgaBadgeService tgaBadgeService = resourceContext.getResource(TgaBadgeService.class);
		// This must come before the delegate call, because the delegate reads the issue id from
		// these options to decide whether a single issue is requested. A missing issueId parameter
		// overwrites the options with null.
		tgaRequestParameters.setIssueId(issueId);
		// The bytes are sent with an explicit image/svg+xml type, since the method's own declared
		// type is the wildcard.
		return Response
				.ok(tgaBadgeService.getTestGapBadge(format, coverageParameters, issueTgaParameters,
						timeIntervalBasedParameters, tgaRequestParameters, assessmentOptions), "image/svg+xml").build();
	}

}
