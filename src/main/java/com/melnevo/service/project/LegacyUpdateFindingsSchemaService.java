/*
 * Updates the findings schema of several projects under a legacy path, calling
 * ProjectReanalysisService.updateFindingsSchema once for each requested project. Permissions are
 * checked inside the method, per project, instead of through an annotation.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Legacy path for {@link ProjectReanalysisService#updateFindingsSchema}. */
@Hidden
@LegacyApi
@Path("update-findings-schema")
public class LegacyUpdateFindingsSchemaService extends ApiBase {

	@PUT
	@RequiresNoPermission(description = "Permissions have to be checked inline to imitate the old service.")
	@Operation(summary = "Update findings schema", description = "Updates the findings schema in a list of projects," +
			" based on the findings configured in the newest version of its analysis profile.")
	public Response updateSchemas(@RequestBody(required = true) List<PublicProjectId> projectIds) throws StorageException {
		// Both global indexes are opened once before the loop and reused for every project in the
		// list.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		for (PublicProjectId projectId : projectIds) {
			// Edit permission is checked for each project right before its update, so projects are
			// handled in list order, one check and one update at a time; an empty list updates
			// nothing and still reports success.
			serviceInfo.getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
			ProjectReanalysisService.updateFindingsSchema(projectId, analysisProfileIndex, serviceInfo, null);
		}

		// The reply is a plain text success from LegacyApiUtils, with no per-project result.
		return LegacyApiUtils.plainTextSuccess();
	}

}
