/*
 * Serves a read-only GET endpoint for a merge request's parent commits. It resolves the source and
 * target commit descriptors, checks that each resolved commit still lies on the requested branch,
 * and computes their merge-base info from the commit descriptor index. Whenever a merge base
 * exists, the full info is stored in the project's MergeBaseCacheIndex, and the returned transport
 * carries the storage key so later requests can refer to the stored result. A missing common
 * ancestor becomes a 404, and a commit resolution failure during the merge-base computation
 * becomes a 400.
 */
package com.melnevo.service.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** A service for getting information about the parents of the source and target commits of a merge request. */
@Path("api/projects/{project}/merge-requests/parent-info")
public class MergeRequestParentInfoService extends ApiBase {

	/** Returns parent information for a merge request. */
	@GET
	@Operation(
			summary = "Get merge request parent info",
			description = "Retrieves information on the parent commits for a merge request (merge-base, source-only ancestors).",
			tags = "Merge Requests",
			responses = {
					@ApiResponse(responseCode = "400", description = "Invalid parameters provided."),
					@ApiResponse(responseCode = "404",
							description = "Could not find common ancestor commit for the source and target commits.")}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MergeRequestParentInfoTransport getMergeRequestParentInfo(
			@Parameter(description = "The source commit descriptor.",
					required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.",
					required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Whether only the merge-base field in the result object should be filled.") @QueryParam("merge-base-only") boolean mergeBaseOnly)
			throws StorageException {
		// Both descriptors are resolved before the branch checks because ensureSameBranch compares
		// each resolved commit against the branch named in its unresolved descriptor. A resolved
		// commit that is not on that branch produces a 400.
		CommitDescriptor sourceCommit = resolveExact(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolveExact(unresolvedTargetCommit);

		MergeRequestServiceUtils.ensureSameBranch(unresolvedSourceCommit, sourceCommit, "source");
		MergeRequestServiceUtils.ensureSameBranch(unresolvedTargetCommit, targetCommit, "target");

		try {
			Optional<MergeBaseInfo> mergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(
					sourceCommit, targetCommit, openCommitDescriptorIndex());

			MergeRequestParentInfoTransport transportObject;
			// The two success branches differ only in whether the full MergeBaseInfo is returned.
			// With merge-base-only set, fullMergeParentInfo stays null, but the full info is still
			// cached, so the returned key refers to the complete result. An empty result reaches
			// the 404 branch whatever the flag is.
			if (mergeBaseOnly && mergeParentInfo.isPresent()) {
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null).insertMergeParentInfoFor(
						mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject = new MergeRequestParentInfoTransport(mergeParentInfo.get().getMergeBase(), null,
						storageKey);
			} else if (!mergeParentInfo.isPresent()) {
				throw new NotFoundException(
						"Could not find a common ancestor commit for " + sourceCommit + " and " + targetCommit
								+ ". Maybe the analyzed history is too short?");
			} else {
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null).insertMergeParentInfoFor(
						mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject = new MergeRequestParentInfoTransport(mergeParentInfo.get().getMergeBase(),
						mergeParentInfo.get(), storageKey);
			}

			return transportObject;
		} catch (CommitResolutionException e) {
			// Only a CommitResolutionException from the merge-base computation is turned into a
			// 400, keeping the cause. The NotFoundException thrown above is not caught here and
			// stays a 404.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Serialized response. mergeBase is always set; fullMergeParentInfo is null when only the
	 * merge base was requested; cacheStorageKey holds the key returned by the cache insert. The
	 * private constructor means only this service builds instances.
	 */
	public static class MergeRequestParentInfoTransport {

		@JsonProperty
		public CommitDescriptor mergeBase;

		@JsonProperty
		public @Nullable MergeBaseInfo fullMergeParentInfo;

		@JsonProperty
		public @Nullable String cacheStorageKey;

		private MergeRequestParentInfoTransport(CommitDescriptor mergeBase,
												@Nullable MergeBaseInfo fullMergeParentInfo,
												@Nullable String cacheStorageKey) {
			this.mergeBase = mergeBase;
			this.fullMergeParentInfo = fullMergeParentInfo;
			this.cacheStorageKey = cacheStorageKey;
		}
	}
}
