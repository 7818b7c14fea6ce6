/*
 * Produces an SVG badge of a merge request's finding churn, reachable without login. The endpoint
 * resolves the source and target commit descriptors and builds a calculation context from the
 * inherited service info. It then looks up the merge base, optionally via a precomputed cache key.
 * Finally, MergeRequestFindingChurnCalculator computes the filtered finding delta, and
 * FindingBadgeCreator renders it into SVG bytes.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FilteredFindingDelta;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.findings.badge.FindingBadgeCreator;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for generating merge request finding badges. */
@Hidden
@LegacyApi
@Path("p/{project}/finding-merge-request-badge.svg")
public class LegacyMergeRequestFindingChurnBadgeService extends DirectedCommitDeltaServiceBase {

	/** Creates an SVG badge for the finding churn between the source and target commit. */
	@GET
	@Badge
	@Operation(summary = "Get merge request finding churn badge", description = "Creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted findings). "
			+
			"Findings in modified code will only be reported if the modification happened since "
			+ "the last common commit with the target branch.", tags = { "Merge Requests", "Badge", "Findings" })
	@Produces("image/svg+xml")
	@RequiresNoLogin
	public Response getMergeRequestFindingChurnBadge(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey)
			throws StorageException, RepositoryException {

		// Both descriptors go through the inherited resolve method, and every calculation below
		// works only with these resolved commits.
		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);

		// The context bundles the project's primary public id, storage system and index layer for
		// the churn calculation.
		FindingsCalculationInfo findingsCalculationContext = new FindingsCalculationInfo(
				serviceInfo.getPrimaryPublicId(),
				serviceInfo.getProjectStorageSystem(), serviceInfo.getIndexLayer());
		// The cache key is optional and may be null; it is passed along with both resolved commits
		// to the inherited merge-base lookup.
		MergeBaseInfo mergeParentInfo = getMergeBaseInfo(sourceCommit, targetCommit, cacheKey);

		// A fresh BasicFindingsFilterSettings is used, so the request offers no way to narrow
		// which findings this badge counts.
		FilteredFindingDelta delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit,
				targetCommit,
				new BasicFindingsFilterSettings(), findingsCalculationContext, mergeParentInfo);

		// The SVG text is converted to bytes for the response entity, while the content type comes
		// from the @Produces declaration.
		byte[] badge = StringUtils.stringToBytes(new FindingBadgeCreator(delta.toFindingDelta(), true).createBadge());
		return Response.ok(badge).build();
	}
}
