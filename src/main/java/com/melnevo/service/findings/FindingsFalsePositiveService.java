/*
 * Serves the false-positive flags of one project's findings over REST. Each endpoint delegates to
 * an inherited helper of FindingsBlacklistServiceBase. Listing, id listing, batch lookup and
 * marking pass FALSE_POSITIVE as the flag type, so they only read or change that type. The
 * single-finding lookup instead fetches whatever flag the finding has and filters by type itself.
 * All five endpoints require only the project VIEW permission.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import org.solmerio.engine.service.findings.EFindingBlacklistOperation;
import com.melnevo.service.findings.FindingBlacklistRequestBody;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;

/**
 * Service providing access to false positive findings. Blacklisted findings
 * (findings in merge request view) can be requested here too.
 */
@Path("api/projects/{project}/findings/false-positive")
public class FindingsFalsePositiveService extends FindingsBlacklistServiceBase {

	/**
	 * Passes the merge-base key and both commits unchanged to getBlacklistedFindings. "to" is
	 * required. Per the parameter docs, "from" must also be sent whenever a merge-base key is
	 * given, because the pair then stands for source and target of a possible merge.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get false positive findings", description = "Returns all false positive findings for a given project.", tags = {
			"Findings"
	})
	public List<FindingBlacklistInfo> getFalsePositiveFindings(
			@Parameter(description = "Key of a precomputed (using the \"merge-requests/parent-info\" endpoint) merge-base info. "
					+ "Should be provided in case the finding delta is requested for a (possible) merge request. ") @QueryParam("merge-base-cache-key") String mergeBaseKey,
			@Parameter(description = "Commit denoting the start of the flagged finding interval, "
					+ "or the source commit in case of a (possible) merge. "
					+ "Must be present when \"merge-base-cache-key\" is provided.") @QueryParam("from") UnresolvedCommitDescriptor from,
			@Parameter(required = true, description = "Commit denoting the end of the flagged finding interval, "
					+ "or the target commit in case of a (possible) merge.") @QueryParam("to") UnresolvedCommitDescriptor to)
			throws StorageException {
		return getBlacklistedFindings(mergeBaseKey, from, to, EFindingBlacklistType.FALSE_POSITIVE);
	}

	/**
	 * Returns only finding identifiers, not full flag infos. The commit "t" is handed on as given,
	 * so how an absent timestamp is resolved is decided by getBlacklistedFindingIds.
	 */
	@GET
	@Path("ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get identifiers of false positive findings", description = "Returns identifiers of all false positive findings for a given project.", tags = {
			"Findings"
	})
	public List<String> getFalsePositiveFindingIds(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		return getBlacklistedFindingIds(commit, EFindingBlacklistType.FALSE_POSITIVE);
	}

	/**
	 * getBlacklistedFindingInfo takes no flag type, so the result may carry any flag. This method
	 * narrows it to false positives.
	 */
	@GET
	@Path("{finding}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tolerated or false positive finding.", description = "Returns a false positive finding with given identifier.", tags = {
			"Findings"
	})
	public UserResolvedFindingBlacklistInfo getFalsePositiveFindingInfo(
			@Parameter(description = "Id of the finding the information is requested for.") @PathParam("finding") String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws BadRequestException, StorageException {
		UserResolvedFindingBlacklistInfo blacklistInfo = getBlacklistedFindingInfo(findingId, commit);
		// The null check guards the getInfo call when no flag info comes back. A finding flagged
		// with another type, such as TOLERATION, also falls through to null, which JAX-RS sends as
		// an empty 204 response.
		if (blacklistInfo != null && blacklistInfo.getInfo().getType() == EFindingBlacklistType.FALSE_POSITIVE) {
			return blacklistInfo;
		}
		return null;
	}

	/**
	 * Uses POST so the identifier list can travel in the request body. Type filtering and commit
	 * resolution happen in getFlaggedFindingsInfos, whose result is declared to hold no null
	 * elements.
	 */
	@POST
	@Path("with-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get false-positive flags for findings.", description = "Returns false-positive flag infos for the given identifiers.", tags = {
			"Findings"
	}, responses = @ApiResponse(responseCode = "400", description = "One of the filter options is invalid."))
	public List<@NonNull FindingBlacklistInfo> getFalsePositiveFindingsInfos(@RequestBody List<String> findingIds,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws BadRequestException, StorageException {
		return getFlaggedFindingsInfos(findingIds, commit, EFindingBlacklistType.FALSE_POSITIVE);
	}

	/**
	 * Whether findings are added or removed depends on the operation parameter, and the body names
	 * the findings. The fixed FALSE_POSITIVE type tells the base class which flag to change. The
	 * documented 400 responses cover an unknown branch or a finding that is not a false positive.
	 */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Mark/unmark false positive findings.", description = "Marks/unmarks the given findings as false positive.", responses = {
			@ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
			@ApiResponse(responseCode = "400", description = "Requested finding does not belong to false positive findings.") }, tags = {
					"Findings"
	})
	public void markFindingsFalsePositive(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(required = true, description = "Request operation to perform (e.g. add or remove blacklisting information).") @QueryParam("operation") EFindingBlacklistOperation operation,
			@RequestBody(required = true) FindingBlacklistRequestBody findingBlacklistRequestBody)
			throws StorageException {
		performBlacklistingOperation(commit, operation, findingBlacklistRequestBody,
				EFindingBlacklistType.FALSE_POSITIVE);
	}
}
