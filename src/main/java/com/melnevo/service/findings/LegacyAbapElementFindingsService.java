/*
 * Serves legacy ABAP findings endpoints below p/{project}/abap-findings. The project-wide endpoint
 * queries the inherited base from the code root, applying the filter, sort and pagination options
 * of the request bean. The per-object endpoint hands the lookup to a resource-context-managed
 * AbapElementFindingsService. Both endpoints end in applyLegacyType, which receives the requested
 * response format and the commit of the filter settings resolved by resolveExact.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.findings.ExtendedFindingsWithCount;
import com.melnevo.service.findings.options.LegacyFindingsRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import eu.galriro.check.framework.abap.EAbapObjectType;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Hidden from the generated API docs, yet still routed, so existing clients keep working while new
 * clients see only the newer endpoints.
 */
@Hidden
@Path("p/{project}/abap-findings")
@LegacyApi
public class LegacyAbapElementFindingsService extends ElementFindingsServiceBase {

	/**
	 * Injected by JAX-RS; getResource on it yields an AbapElementFindingsService whose own
	 * injected fields are initialized, which a plain new would leave empty.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Support for ?limit= and ?offset= parameters. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all ABAP findings", description = "Returns all findings for the given project.")
	public Response getAbapFindings(
			@BeanParam LegacyFindingsRequestOptions requestOptions) throws StorageException {
		// UniformPath.codeRoot() puts every element of the project in scope, so only the filter
		// settings narrow the result before sorting and paging.
		ExtendedFindingsWithCount findingsWithCount = super.retrieveFilteredFindingsWithSortingAndPagination(
				UniformPath.codeRoot(), false,
				requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions(),
				requestOptions.getPaginationOptions());
		// The commit handed to the legacy conversion comes from the same filter settings used for
		// the query, keeping the two in step.
		return applyLegacyType(findingsWithCount, requestOptions.getResponseFormat(), resolveExact(requestOptions.getFindingsFilterSettings().getCommit()));
	}

	/** Returns the findings of a single ABAP object. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{objectType}/{sourceObject : .*}")
	@Operation(summary = "Get ABAP findings", description = "Returns findings for an ABAP source object, function group, or project. The element is expected in the form OBJTYPE/OBJNAME, e.g. 'PROG/ZTEST' or 'FUGR/!ABC!MY_FUNCTION_GROUP'.")
	public Response getAbapFindings(@PathParam("objectType") EAbapObjectType objectType,
			@PathParam("sourceObject") String objectName, @BeanParam LegacyFindingsRequestOptions requestOptions,
			@QueryParam("report-missing-objects") @Parameter(description = "Whether missing source objects are logged in the service log.") @DefaultValue("true") boolean reportMissingObjects)
			throws StorageException {
		// The sourceObject template uses the regex .*, so object names may contain slashes; for
		// 'FUGR/!ABC!MY_FUNCTION_GROUP', objectType is FUGR and objectName is
		// '!ABC!MY_FUNCTION_GROUP'.
		AbapElementFindingsService resource = resourceContext.getResource(AbapElementFindingsService.class);
		ExtendedFindingsWithCount abapFindings = resource.getAbapFindings(objectType, objectName,
				requestOptions.getFindingsFilterSettings(), reportMissingObjects, null);
		// Only the filter settings reach the delegate; the response format and commit are applied
		// here afterwards, the same way as the project-wide endpoint.
		return applyLegacyType(abapFindings, requestOptions.getResponseFormat(), resolveExact(requestOptions.getFindingsFilterSettings().getCommit()));
	}
}
