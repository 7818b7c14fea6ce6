/*
 * Legacy endpoint at custom-roslyn-findings that takes a multipart POST with one or more "report"
 * parts and an analysis-profile query parameter. It hands both, unchanged, to
 * CustomRoslynFindingDescriptorCreationService and answers with the legacy plain-text success
 * response. The annotation checks EDIT permission on the analysis profile named by that query
 * parameter before the method body runs. Parsing and storing the reports happen only in the
 * delegate, and its exceptions pass through unchanged, so a failure never produces the success
 * response.
 */
package com.melnevo.service.findings;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Legacy endpoint that delegates to {@link CustomRoslynFindingDescriptorCreationService}.
 */
@Hidden
@LegacyApi
@Path("custom-roslyn-findings")
public class LegacyCustomRoslynFindingDescriptorCreationService extends ApiBase {

	/**
	 * Injected by JAX-RS. It is used to obtain the delegate as a container-managed resource, so
	 * the delegate receives its own injections, which a plain new would not provide.
	 */
	@Context
	private ResourceContext context;

	/**
	 * Consumes a multipart form body and changes stored descriptors and profiles.
	 */
	@POST
	@Operation(summary = "Create or update external finding descriptors from a Roslyn report.", description = "Given a Roslyn findings report in the payload, this service "
			+ "creates or updates external finding descriptors, updates the specified "
			+ "analysis profile by adding the rules from the report to the analysis "
			+ "profile. In addition, the finding schema of all projects referencing the "
			+ "profile are updated.")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = {
			EBasicPermission.EDIT }, entityQueryParameter = "analysis-profile")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response createCustomRoslynFindingDescriptor(
			@Parameter(description = "The name of the analysis profile to be updated. "
					+ "It cannot be null.", required = true) @QueryParam("analysis-profile") String analysisProfileName,
			@Parameter(description = "Given a Roslyn findings report in the payload, this "
					+ "service creates or updates external finding descriptors, "
					+ "updates the specified analysis profile by adding the rules "
					+ "from the report to the analysis profile. In addition, the "
					+ "finding schema of all projects referencing the profile are "
					+ "updated.") @FormDataParam("report") List<FormDataBodyPart> reports)
			throws SolmeRioException, ProjectConfigurationException, IOException {

		// A new delegate instance is obtained per request from the resource context rather than
		// kept in a field.
		CustomRoslynFindingDescriptorCreationService service = context
				.getResource(CustomRoslynFindingDescriptorCreationService.class);

		// The profile name and the list of report parts are forwarded as received; this endpoint
		// does no validation of its own.
		service.createCustomRoslynFindingDescriptor(analysisProfileName, reports);
		// Reached only when the delegate returns without throwing; the legacy client gets plain
		// text instead of the delegate's own result.
		return LegacyApiUtils.plainTextSuccess();
	}
}
