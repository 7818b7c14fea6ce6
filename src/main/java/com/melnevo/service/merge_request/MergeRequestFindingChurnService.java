/*
 * Computes the finding changes a merge request would bring: findings added or removed, plus
 * unchanged findings in code modified since the merge base, restricted by the request's filter
 * settings. It resolves and checks both commits, obtains merge-base information, and builds one
 * calculation context from the project's public id, storage and index layer. That context goes
 * both to the churn calculator and to the excluded-findings lookup, and the two results are
 * combined into one response.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FilteredFindingDelta;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.findings.ExcludedFindingsUtils;
import com.melnevo.service.findings.ExtendedFindingDeltaWithExcludedFindings;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/**
 * Provides the differences in the findings between the source and target branch since the merge base.
 */
@Path("api/projects/{project}/merge-requests/finding-churn")
public class MergeRequestFindingChurnService extends DirectedCommitDeltaServiceBase {

	/**
	 * Injected by JAX-RS for each request and passed on to the excluded-findings lookup, which
	 * needs the request's resource context.
	 */
	@Context
	private ResourceContext resourceContext;

	@GET
	@Operation(summary = "Get merge request finding churn", description = "Creates a findings delta (newly added or deleted findings and unchanged findings in modified code) for a given proposed merge. Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.", tags = {
			"Merge Requests", "Findings" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ExtendedFindingDeltaWithExcludedFindings getMergeRequestFindingChurn(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey,
			@BeanParam BasicFindingsFilterSettings filterSettings) throws StorageException {

		CommitDescriptor sourceCommit = resolveExact(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolveExact(unresolvedTargetCommit);
		MergeRequestServiceUtils.ensureSameBranch(unresolvedSourceCommit, sourceCommit, "source");
		MergeRequestServiceUtils.ensureSameBranch(unresolvedTargetCommit, targetCommit, "target");

		MergeBaseInfo mergeBaseInfo = getMergeBaseInfo(sourceCommit, targetCommit, cacheKey);
		// One calculation context is shared by the churn calculation, the excluded-findings lookup
		// and the final assembly, so all three read the same project storage and index layer.
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				serviceInfo.getProjectStorageSystem(), serviceInfo.getIndexLayer());
		FilteredFindingDelta findingDelta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit,
				targetCommit, filterSettings, calculationInfo, mergeBaseInfo);

		// Excluded findings are looked up for the whole code tree, via the root path, over the
		// time range from the source to the target commit, using the same cache key and filter
		// settings as the churn calculation.
		ExcludedFindingsUtils.ExcludedFindingsDelta excludedFindingsDelta = ExcludedFindingsUtils.getExcludedFindingsDelta(cacheKey,
				CodeUniformPath.ROOT, new TimeRange(sourceCommit, targetCommit), filterSettings, resourceContext,
				calculationInfo);

		return ExtendedFindingDeltaWithExcludedFindings.create(findingDelta, excludedFindingsDelta, calculationInfo);
	}

}
