/*
 * REST endpoint that creates one analysis group for the custom external-findings tool. It rejects
 * invalid identifiers and an existing group name with 400 responses before the group is written to
 * the global index.
 */
package com.melnevo.service.project;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

/** Manages the analysis groups of custom external findings (findings of the {@link EAnalysisTool#CUSTOM} tool). */
@Path("api/external-findings/groups")
public class ExternalFindingsGroupService extends ApiBase {

	/** Creates a new external analysis group. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external analysis group", description = "Creates a new external analysis group.",
			tags = "External Findings")
	public void createElement(@RequestBody(required = true) ExternalAnalysisGroup newGroup) throws StorageException {
		// An identifier error ends the request before the index is opened.
		newGroup.validateIdentifiers().ifPresent(error -> {
			throw new BadRequestException(error);
		});
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// Names are compared exactly and case-sensitively, and only among the custom tool's
		// groups.
		if (index.getGroups(EAnalysisTool.CUSTOM).stream()
				.anyMatch(group -> group.getGroupName().equals(newGroup.getGroupName()))) {
			throw new BadRequestException("An external analysis group named " + newGroup.getGroupName() + " exists.");
		}
		// The group is stored as a one-element list under the custom tool.
		index.storeGroups(List.of(newGroup), EAnalysisTool.CUSTOM);
	}
}
