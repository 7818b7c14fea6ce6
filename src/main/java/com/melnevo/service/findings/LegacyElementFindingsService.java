/*
 * Legacy findings listing under p/{project}/findings with two GET handlers: one for the whole code
 * root and one for any uniform path given after the prefix. Both go through the base class's
 * retrieveFilteredFindingsWithSortingAndPagination, then through applyLegacyType, which shapes the
 * result into the response format the request asks for. Filtering, sorting, paging and format all
 * come from one LegacyFindingsRequestOptions bean.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.findings.ExtendedFindingsWithCount;
import com.melnevo.service.findings.options.LegacyFindingsRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Returns the filtered list of findings. */
@Hidden
@LegacyApi
@Path("p/{project}/findings")
public class LegacyElementFindingsService extends ElementFindingsServiceBase {

	/** {@link LegacyElementFindingsService#getFindings(UniformPath, LegacyFindingsRequestOptions)} */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all findings")
	public Response getFindings(@BeanParam LegacyFindingsRequestOptions requestOptions) throws StorageException {
		// A request with no path suffix means the whole code root; it reuses the path overload so
		// both routes share one code path.
		return getFindings(UniformPath.codeRoot(), requestOptions);
	}

	/**
	 * Returns a list of findings in the given uniform path filtered according to the provided options.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{uniformPath : .*}")
	@Operation(summary = "Get findings")
	public Response getFindings(@PathParam("uniformPath") UniformPath uniformPath,
								 @BeanParam LegacyFindingsRequestOptions requestOptions)
			throws StorageException {
		// Filter, sort and pagination settings all come from the same request bean; the boolean
		// argument is passed as false here.
		ExtendedFindingsWithCount findingsWithCount =
				super.retrieveFilteredFindingsWithSortingAndPagination(uniformPath, false,
						requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions(),
						requestOptions.getPaginationOptions());
		// The commit from the filter settings is resolved and passed along, so the legacy
		// formatting uses the same commit the findings were filtered at.
		return applyLegacyType(findingsWithCount, requestOptions.getResponseFormat(),
				resolve(requestOptions.getFindingsFilterSettings().getCommit()));
	}
}
