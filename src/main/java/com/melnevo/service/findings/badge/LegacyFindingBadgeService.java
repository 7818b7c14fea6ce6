/*
 * Serves an SVG badge summarising a project's finding delta over a time range, optionally narrowed
 * to a path. Both GET endpoints lead into the path variant. It writes the path into the time-range
 * parameters and converts them to query options. It then passes those options and the filter
 * settings to a FindingDeltaService obtained from the JAX-RS resource context, and returns the
 * badge as image/svg+xml.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.base.LegacyTimeRangeResourceServiceQueryOptions;
import com.melnevo.service.findings.FindingDeltaService;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service to generate a finding delta badge. */
@Hidden
@LegacyApi
@Path("p/{project}/finding-badge.svg")
public class LegacyFindingBadgeService extends ApiBase {

	private static final String DOC_SUMMARY = "Get finding delta badge";
	private static final String DOC_DESCRIPTION = "Creates a badge for the finding delta, i.e. for the count of newly added, unmodified, and deleted findings.";

	/**
	 * Injected by JAX-RS for the request; ResourceContext.getResource returns a
	 * FindingDeltaService with its JAX-RS injections applied, which a plain constructor call would
	 * not provide.
	 */
	@Context
	private ResourceContext resourceContext;

	/** See {@link FindingDeltaService#getFindingDeltaBadge} */
	@GET
	@Badge
	@Operation(summary = DOC_SUMMARY, description = DOC_DESCRIPTION)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces(MediaType.WILDCARD)
	public Response getFindingDeltaBadge(
			@BeanParam LegacyTimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings) throws StorageException {
		// The URL without a trailing path segment stands for the whole code root.
		return getFindingDeltaBadgeWithPath(UniformPath.codeRoot(), timeRangeParameters, filterSettings);
	}

	/** See {@link FindingDeltaService#getFindingDeltaBadge} */
	@GET
	@Badge
	@Path("{uniformPath: .*}")
	@Operation(summary = DOC_SUMMARY, description = DOC_DESCRIPTION)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces(MediaType.WILDCARD)
	public Response getFindingDeltaBadgeWithPath(@PathParam("uniformPath") UniformPath uniformPath,
			@BeanParam LegacyTimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings) throws StorageException {

		// This must run before toTimeRangeQueryOptions below, because the converted options are
		// built from these parameters and would otherwise lack the requested path.
		timeRangeParameters.setUniformPath(uniformPath);

		FindingDeltaService findingDeltaService = resourceContext.getResource(FindingDeltaService.class);
		// The SVG media type is set here on the response, since the endpoint itself only declares
		// a wildcard in @Produces; the third argument is passed as null.
		return Response
				.ok(findingDeltaService.getFindingDeltaBadge(timeRangeParameters.toTimeRangeQueryOptions(),
						filterSettings, null), "image/svg+xml")
				.build();
	}
}
