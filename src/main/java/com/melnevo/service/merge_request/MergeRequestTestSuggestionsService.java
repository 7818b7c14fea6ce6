/*
 * Serves the suggested tests for a merge request, identified either by its merge request ID or by
 * explicit source and target commit descriptors. The endpoint first turns these inputs into a
 * target/source commit pair in getSourceAndTargetCommits, looking up the merge request's branches
 * in the project's MergeRequestIndex when an ID is given. It then hands that pair, the partition
 * parameters and the ID to the inherited getTestSuggestions. Invalid or unknown input is rejected
 * with a 400 or 404 before any suggestions are computed.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.testimpact.TestSuggestions;
import com.melnevo.service.testimpact.TgaBasedTestSuggestionsServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Service that provides merge request test impact information, i.e. which tests were impacted by the changes that are
 * part of the merge request. You can either specify the merge request id or alternatively source and target branch
 * commits.
 */
@Path("api/projects/{project}/merge-requests/test-suggestions")
public class MergeRequestTestSuggestionsService extends TgaBasedTestSuggestionsServiceBase {

	/**
	 * Resolves the commits first, so a missing ID with default descriptors, or an unknown merge
	 * request, fails before the base class does any work; cacheKey and mergeRequestId are also
	 * passed on through the query options.
	 */
	@GET
	@Operation(summary = "Get merge request impacted tests", description = "Retrieves the suggested tests for a merge request. You can either specify the merge request via its ID or by specifying the source and target branch head commits.", tags = { "Merge Requests", "Test Intelligence" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not find a common ancestor commit for source commit and target commit. Maybe the analyzed history is too short?") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_6_0)
	public TestSuggestions getMergeRequestTestSuggestions(
			@Parameter(description = "The ID of the merge request. The format is \"<repository-name>/<merge-request-id>\"") @QueryParam("merge-request-id") @Nullable MergeRequestIdentifier mergeRequestId,
			@Parameter(description = "Source commit descriptor. This is usually the source branch name with suffixed with \":HEAD\" to refer to the the latest commit on that branch.") @QueryParam("source") @DefaultValue("HEAD") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "Target commit descriptor. This is usually the branch name with suffixed with \":HEAD\" to refer to the the latest commit on that branch.") @QueryParam("target") @DefaultValue("HEAD") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey,
			@BeanParam TiaPartitionsQueryParams partitionInfo,
			@QueryParam("include-executed-tests") @Parameter(description = "By default, tests that have at least passed once after all"
					+ " the methods that it covers were changed are omitted from the response. "
					+ "If set to true the already executed tests are also included.") boolean includeExecuted
	) throws StorageException, InterruptedException, RepositoryException, BranchPointNotFoundException {
		// The second argument is passed as null; the suggestions come from the inherited
		// base-class logic, driven by the resolved commit pair.
		return getTestSuggestions(partitionInfo, null,
				getSourceAndTargetCommits(mergeRequestId, unresolvedSourceCommit, unresolvedTargetCommit),
				new TgaRequestQueryOptions(false, null, true, null, cacheKey, mergeRequestId),
				includeExecuted);
	}

	/**
	 * Produces the target/source pair, filling in any descriptor left at its "HEAD" default from
	 * the merge request's branches when an ID is given.
	 */
	private @NonNull TimeIntervalBasedServiceQueryOptions getSourceAndTargetCommits(
			@Nullable MergeRequestIdentifier mergeRequestId,
			UnresolvedCommitDescriptor unresolvedSourceCommit, UnresolvedCommitDescriptor unresolvedTargetCommit
	) throws StorageException {
		// Without an ID, both descriptors must be set explicitly; for example source=feature:HEAD
		// with target=main:HEAD passes, but omitting either one fails.
		if (mergeRequestId == null
				&& (unresolvedSourceCommit.isDefaultAtHead() || unresolvedTargetCommit.isDefaultAtHead())) {
			throw new BadRequestException("Merge request ID or source/target branches are required!");
		}

		// With an ID, explicitly given descriptors take precedence and only defaulted ones are
		// replaced.
		if (mergeRequestId != null) {
			// The index is opened only on this path, so requests that use descriptors alone never
			// touch it.
			MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
			Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestId);

			// An ID that is well formed but not in the index yields 404, not 400.
			if (mergeRequest.isEmpty()) {
				throw new NotFoundException("No merge request with ID " + mergeRequestId + "!");
			}

			if (unresolvedSourceCommit.isDefaultAtHead()) {
				// For example, an ID with source omitted and target=main:HEAD gets the merge
				// request's source branch paired with Long.MAX_VALUE, while the target stays
				// main:HEAD.
				unresolvedSourceCommit = new UnresolvedCommitDescriptor(mergeRequest.get().sourceBranch, Long.MAX_VALUE);
			}
			if (unresolvedTargetCommit.isDefaultAtHead()) {
				unresolvedTargetCommit = new UnresolvedCommitDescriptor(mergeRequest.get().targetBranch, Long.MAX_VALUE);
			}
		}
		// The constructor takes the target first and the source second, the reverse of this
		// method's parameter order, so swapping them would exchange the two sides of the
		// comparison.
		return new TimeIntervalBasedServiceQueryOptions(unresolvedTargetCommit, unresolvedSourceCommit);
	}
}
