/*
 * Legacy flagging endpoints under p/{project}/finding-blacklist that turn old-style requests into
 * calls on FlaggedFindingsService, fetched from the resource context each time it is needed.
 * Listing returns either finding ids or full flag records, and a single lookup goes through the
 * base class's getBlacklistedFindingInfo. PUT and DELETE take a comma-separated list of ids in one
 * path segment, split it, and send one flagFindings call per id with ADD or REMOVE. Removal first
 * reads the existing flag info of each id, because the remove call is sent with that info. All
 * four handlers require only VIEW permission. Ids are handled in list order, so a failure partway
 * leaves the earlier ids already changed.
 */
package com.melnevo.service.findings;

import org.solmerio.engine.service.findings.EFindingBlacklistOperation;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles flagging of findings. This legacy service delegates requests to the new service endpoints
 * {@link FlaggedFindingsService}.
 */
@Hidden
@LegacyApi
@Path("p/{project}/finding-blacklist")
public class LegacyFindingBlacklistService extends FindingsBlacklistServiceBase {

	/**
	 * Name of the query parameter that switches the listing between ids and full records.
	 */
	private static final String DETAIL_PARAMETER_NAME = "detail";

	/**
	 * Injected by JAX-RS; it supplies container-managed FlaggedFindingsService instances, which
	 * handlers and helpers fetch as needed rather than keep in a field.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns ids of all blacklisted findings along with optional blacklisting info.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get flagged findings",
			description = "Returns all flagged findings for a given project.",
			tags = "Findings"
	)
	public Response getAllBlacklistedFindings(
			@Parameter(description = "The parameter that determines if findings or only finding ids should be returned.") @QueryParam(DETAIL_PARAMETER_NAME) boolean includeFindings,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The delegate is obtained once per request, at the given commit descriptor.
		FlaggedFindingsService flaggingService = resourceContext.getResource(FlaggedFindingsService.class);

		// With detail=true the full flag records are returned as an array, which serializes as a
		// plain array in the legacy response shape.
		if (includeFindings) {
			return Response.ok()
					.entity(flaggingService.getFlaggedFindings(null, null, commit, false)
							.toArray(new FindingBlacklistInfo[0]))
					.build();
		} else {
			// Otherwise only the ids flagged at the given commit are returned, also as an array.
			List<String> blacklistedFindingIds = flaggingService.getFlaggedFindingIds(commit);
			return Response.ok(blacklistedFindingIds.toArray(new String[0])).build();
		}
	}

	/**
	 * Returns information why a given finding is blacklisted.
	 */
	@GET
	@Path("{finding}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get flagged finding.",
			description = "Returns a flagged finding with given identifier.",
			tags = "Findings"
	)
	public UserResolvedFindingBlacklistInfo getFindingBlacklistInfo(
			@Parameter(description = "Id of the finding the information is requested for.") @PathParam("finding") String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Answered by the base class helper directly, without going through
		// FlaggedFindingsService.
		return getBlacklistedFindingInfo(findingId, commit);
	}

	/**
	 * Flags all findings (identified by their Ids) specified in the path with the given blacklist info.
	 *
	 * @param findingIds A comma separated list of findings Ids that should be flagged.
	 */
	@PUT
	@Path("{findingIds}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Add flagging to findings.",
			description = "Adds flagging to findings specified in the path parameter.",
			responses = @ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
			tags = "Findings"
	)
	public Response addFindingsToBlacklist(
			@Parameter(description = "Ids of the findings the information is requested for.") @PathParam("findingIds") String findingIds,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) FindingBlacklistInfo findingBlacklistInfo) throws StorageException {
		// The leading "/" is stripped, then the list is split on commas together with the
		// whitespace around them. For example, "/a1, b2 ,c3" gives ["a1","b2","c3"], "a,,b" gives
		// ["a","","b"], and "a," gives ["a"], because String.split drops trailing empty entries.
		String[] splitFindingIds = StringUtils.stripPrefix(findingIds, "/").split("\\s*,\\s*");
		// Every id is flagged with the same request body.
		delegatePutRequestToMigratedServices(commit, splitFindingIds, findingBlacklistInfo);
		return LegacyApiUtils.plainTextSuccess();
	}

	/**
	 * Removes the flagging from the given findings.
	 *
	 * @param findingIds A comma separated list of findings Ids that should be removed from flagging.
	 */
	@DELETE
	@Path("{findingIds}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Remove flagging from findings.",
			description = "Removes flagging from findings specified in the path parameter.",
			responses = @ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
			tags = "Findings"
	)
	public Response removeFindingsFromBlacklist(
			@Parameter(description = "Ids of the findings the information is requested for.") @PathParam("findingIds") String findingIds,
			@Parameter(description = "The parameter used to set an explicit timestamp.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Split the same way as in addFindingsToBlacklist, so both accept the same id list syntax.
		String[] splitFindingIds = StringUtils.stripPrefix(findingIds, "/").split("\\s*,\\s*");
		delegateDeleteRequestToMigratedServices(commit, splitFindingIds);
		return LegacyApiUtils.plainTextSuccess();
	}

	/**
	 * One delegate call per id, in array order; ids before a failing one stay flagged.
	 */
	private void delegatePutRequestToMigratedServices(UnresolvedCommitDescriptor commit, String[] findingIds,
													  FindingBlacklistInfo blacklistInfo) throws StorageException {
		for (String findingId : findingIds) {
			delegateRequestToMigratedServices(commit, findingId, EFindingBlacklistOperation.ADD, blacklistInfo);
		}
	}

	private void delegateDeleteRequestToMigratedServices(UnresolvedCommitDescriptor commit, String[] findingIds)
			throws StorageException {
		// Each id's current flag info is read at the same commit before it is removed.
		for (String findingId : findingIds) {
			UserResolvedFindingBlacklistInfo blacklistInfo = getBlacklistedFindingInfo(findingId, commit);
			// The stored info, not a client-supplied one, is sent with the REMOVE operation.
			delegateRequestToMigratedServices(commit, findingId, EFindingBlacklistOperation.REMOVE,
					blacklistInfo.getInfo());
		}
	}

	/**
	 * Shared by add and remove: builds a single-id request and forwards it with the given
	 * operation.
	 */
	private void delegateRequestToMigratedServices(UnresolvedCommitDescriptor commit, String findingId,
												   EFindingBlacklistOperation blacklistOperation,
												   FindingBlacklistInfo blacklistInfo) throws StorageException {
		FlaggedFindingsService flaggingService = resourceContext.getResource(FlaggedFindingsService.class);

		// The result goes into the request body, while the type argument to flagFindings below is
		// read from the blacklistInfo that was passed in.
		FindingBlacklistInfo sanitizedBlacklistInfo = FindingBlacklistInfo.ensureBlacklistTypeSet(blacklistInfo);

		// The body always carries exactly one finding id, even when the client sent several.
		FindingBlacklistRequestBody requestBody = new FindingBlacklistRequestBody(sanitizedBlacklistInfo,
				Collections.singletonList(findingId));
		// The operation argument decides whether the flag is added or removed.
		flaggingService.flagFindings(commit, blacklistOperation, blacklistInfo.getType(), requestBody);
	}
}
