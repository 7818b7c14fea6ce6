package com.melnevo.service.admin.sap;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

/** Finds the projects that analyze the ABAP code of an SAP system (identified by its system ID). */
@Path("api/sap-system-ids/{sap-system-id}/projects")
public class SapSystemIdLookupService extends ApiBase {

	/** Returns the IDs of the projects visible to the user that are configured for the SAP system. */
	@GET
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
	@Operation(summary = "Get projects corresponding to given SAP system ID.",
			description = "Returns the IDs of the visible projects that analyze the given SAP system.",
			tags = "Project")
	public List<String> lookupProjectBySapSystemId(
			@Parameter(description = "System ID of SAP system") @PathParam("sap-system-id") String systemId)
			throws StorageException {
		return CollectionUtils.map(AbapProjectUtils.getProjects(systemId, getIndexLayer(), getPermissions()),
				PublicProjectId::toString);
	}
}
