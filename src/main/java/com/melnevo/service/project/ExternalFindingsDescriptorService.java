/*
 * REST endpoint that creates one finding description for the custom external-findings tool. It
 * rejects the input first for invalid identifiers and then for a type id that already exists, both
 * as 400 responses, and only then writes to the global index.
 */
package com.melnevo.service.project;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

/** Manages the descriptions of custom external findings (findings of the {@link EAnalysisTool#CUSTOM} tool). */
@Path("api/external-findings/descriptions")
public class ExternalFindingsDescriptorService extends ApiBase {

	/** Creates a new external finding description. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external finding description",
			description = "Creates a new external finding description.", tags = "External Findings")
	public void createElement(@RequestBody(required = true) ExternalFindingsDescription newDescription)
			throws StorageException {
		// The validation yields an error message or nothing; a message aborts before any index is
		// opened.
		newDescription.validateIdentifiers().ifPresent(error -> {
			throw new BadRequestException(error);
		});
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// Uniqueness is checked only against descriptions of the custom tool, with exact,
		// case-sensitive equality of the type id.
		if (index.getDescriptions(EAnalysisTool.CUSTOM).stream()
				.anyMatch(description -> description.getTypeId().equals(newDescription.getTypeId()))) {
			throw new BadRequestException(
					"An external finding description with type id " + newDescription.getTypeId() + " exists.");
		}
		// The new description is stored as a one-element list under the custom tool.
		index.storeDescriptions(List.of(newDescription), EAnalysisTool.CUSTOM);
	}
}
