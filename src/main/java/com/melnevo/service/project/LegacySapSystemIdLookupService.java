/*
 * Finds projects by SAP system ID under a legacy path by passing the path value to
 * SapSystemIdLookupService and returning its list of strings unchanged.
 */
package com.melnevo.service.project;

import com.melnevo.service.admin.sap.SapSystemIdLookupService;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Legacy path for {@link SapSystemIdLookupService}. */
@Hidden
@LegacyApi
@Path("sap-sysid-projects")
public class LegacySapSystemIdLookupService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	@GET
	@Path("{sap-system-id}")
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
	@Operation(summary = "Get projects corresponding to given SAP system ID.")
	public List<String> lookupProjectBySapSystemId(
			@Parameter(description = "System ID of SAP system")
			@PathParam("sap-system-id") String systemId) throws StorageException {
		// No check happens here; the delegate obtained through ResourceContext does the lookup
		// with its own injected context, and the system ID is passed as the raw path segment.
		return resourceContext.getResource(SapSystemIdLookupService.class).lookupProjectBySapSystemId(systemId);
	}

}
