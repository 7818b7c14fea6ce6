/*
 * Provides a deprecated PUT endpoint that marks or unmarks the findings in the request body as
 * tolerated, chosen by the operation query parameter. The whole job goes to the inherited
 * performBlacklistingOperation with the blacklist type fixed to TOLERATION. Only the VIEW project
 * permission is required, and the branch is taken from the commit query parameter.
 */
package com.melnevo.service.findings;

import org.solmerio.engine.service.findings.EFindingBlacklistOperation;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Marks or unmarks findings as tolerated. Available since
 * {@link EMelnevoVersion#VERSION_5_7_0}, deprecated since
 * {@link EMelnevoVersion#VERSION_8_5_0}.
 */
@Path("api/projects/{project}/findings/tolerated")
public class LegacyFindingsTolerateService extends FindingsBlacklistServiceBase {

	/** Performs requested operation on given findings. */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0, deprecatedSince = EMelnevoVersion.VERSION_8_5_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Mark/unmark tolerated findings.", description = """
			Marks/unmarks the given findings as tolerated.""", responses = {
			@ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
			@ApiResponse(responseCode = "400", description = "Requested finding does not belong to tolerated findings."),
			@ApiResponse(responseCode = "404", description = "Requested finding does not exist."), }, tags = {
			"Findings" })
	public void markFindingsTolerated(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Request operation to perform (e.g. add or remove flagging information).", required = true) @QueryParam("operation") EFindingBlacklistOperation operation,
			@RequestBody(required = true) FindingBlacklistRequestBody findingBlacklistRequestBody)
			throws StorageException, BadRequestException, NotFoundException {
		// Only the commit descriptor's branch name is passed on, so the toleration change is made
		// on that branch as a whole; checking the branch and the finding ids, and answering with
		// 400 or 404, is left to the base-class method.
		performBlacklistingOperation(commit.getBranchName(), operation, findingBlacklistRequestBody,
				EFindingBlacklistType.TOLERATION);
	}
}
