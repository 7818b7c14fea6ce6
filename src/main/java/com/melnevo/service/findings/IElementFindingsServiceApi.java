/*
 * Declares the REST contract for reading project findings: listing them with filter options,
 * fetching them by ID, listing them with counts (in a current and a legacy response shape), and
 * exporting them. Each endpoint requires view permission on the project, and each reports invalid
 * filter options as status 400. The interface only fixes the paths, parameter binding and
 * documentation, so implementing classes decide how findings are retrieved, filtered and limited.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.findings.options.FindingsExportRequestOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import com.melnevo.service.findings.legacy.PaginatedFindingsWithCountV20267;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

public interface IElementFindingsServiceApi {

	/**
	 * Annotation attributes must be compile-time constants, so this text is a constant field
	 * (implicitly public, static and final). It is appended to the descriptions of the plain
	 * listing and of both with-count variants, which keeps their documented upper limit and
	 * recursive behaviour worded the same.
	 */
	String GENERIC_DESCRIPTION =
			"For recursive queries, these are all findings found in the sub-tree. Filter parameters allow to only retrieve findings in a specific category and/or group. There is an upper limit for the number of returned findings.";
	/**
	 * This is the 400 response description for every operation declared here, so changing it
	 * changes the documentation of all five endpoints.
	 */
	String BAD_REQUEST_DESCRIPTION = "One of the filter options is invalid.";

	/**
	 * This GET has no path of its own, so it answers on the base path of the resource that
	 * implements the interface. All of its filter and path-prefix inputs come from the bean-bound
	 * request options.
	 */
	@Operation(summary = "Get findings", description = "Gets a list of all findings. Findings can be filtered by path prefix. " + GENERIC_DESCRIPTION, tags = "Findings", responses = {
			@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION)
	})
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	List<ExtendedTrackedFinding> getFindings(@BeanParam FindingsRequestOptions options)
			throws StorageException;

	/**
	 * This is a POST so that the list of finding IDs can travel as the request body rather than
	 * the URL. The "t" parameter picks the commit whose data is read, optionally prefixed with a
	 * branch name and a colon. The spec-item flag defaults to false when the parameter is left
	 * out.
	 */
	@Operation(summary = "Get findings with provided ids", description = "Gets a list of all findings with provided ids.", tags = "Findings",
			responses = {
					@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION)
			})
	@POST
	@Path("with-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	List<TrackedFinding> getFindingsWithIds(@RequestBody List<String> findingIds,
										    @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. " +
												    "This can optionally be prefixed by the name of the branch, followed by a colon.")
											@QueryParam("t")
											UnresolvedCommitDescriptor commitDescriptor,
											@QueryParam("only-spec-item-findings")
											@DefaultValue("false")
											@Parameter(description = "If this is true, only spec item findings are to be shown.")
											boolean onlySpecItemFindings) throws StorageException;


	/**
	 * This method and the legacy variant below share the GET method, the "with-count" path and the
	 * options bean. The legacy variant is deprecated at the same version constant that this one
	 * starts at, so their API version ranges meet at that one version.
	 */
	@Operation(summary = "Get findings with false positive counts", description = "Gets a list of all findings with additional information on . " + GENERIC_DESCRIPTION, tags = "Findings",
			responses = {
					@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION)
			})
	@GET
	@Path("with-count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_7_0)
	PaginatedFindingsWithCount getFindingsWithCount(@BeanParam FindingsRequestOptions options)
			throws StorageException;

	/**
	 * Variant of {@link #getFindingsWithCount(FindingsRequestOptions)} for clients of older API versions, whose
	 * summary uses the legacy schema.
	 */
	@Operation(summary = "Get findings with false positive counts", description = "Gets a list of all findings with additional information on . " + GENERIC_DESCRIPTION, tags = "Findings",
			responses = {
					@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION)
			})
	@GET
	@Path("with-count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0, deprecatedSince = EMelnevoVersion.VERSION_2026_7_0)
	PaginatedFindingsWithCountV20267 getFindingsWithCountLegacy(@BeanParam FindingsRequestOptions options)
			throws StorageException;

	@Operation(summary = "Export findings", description = "Exports findings for the element with the provided uniform path in the given format.", tags = "Findings",
			responses = {
					@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION)
			})
	@GET
	@Path("export/{format}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	Response getFindingsExport(@BeanParam FindingsExportRequestOptions options) throws StorageException;

}
