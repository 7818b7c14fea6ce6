/*
 * Base for services that load the findings of a path at a commit, attach their blacklist (flag)
 * information and filter them by the request's settings. retrieveFilteredFindings resolves the
 * commit and builds a FindingsCalculationInfo from the primary public id, storage system and index
 * layer. It chooses a retriever and fetches the findings, then looks up flag information at the
 * commit given by getFlaggedFindingsCommit. Finally it wraps the findings and filters them.
 * Subclasses can override getFlaggedFindingsCommit to read flags from a different commit.
 */
package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FilteredFindingsList;
import com.melnevo.index.findings.calculation.FindingFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.QueryServiceBase;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Responses are cached for one max-age unit, with an ETag built from analysis state, the request
 * and the blacklist index's last change.
 */
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class,
		FindingBlacklistIndexLastChangeContributor.class
})
public abstract class FilteredFindingsServiceBase extends ApiBase {

	/**
	 * Returns the {@link UnresolvedCommitDescriptor} which should be used when resolving flagged findings.
	 */
	protected UnresolvedCommitDescriptor getFlaggedFindingsCommit(UnresolvedCommitDescriptor commitDescriptor) {
		// By default flags are read at the same commit as the findings.
		return commitDescriptor;
	}

	protected FilteredFindingsList retrieveFilteredFindings(UniformPath uniformPath,
															FindingsFilterSettings findingsFilterSettings)
			throws StorageException {
		CommitDescriptor commitDescriptor = resolve(findingsFilterSettings.getCommit());
		FindingsCalculationInfo calculationInfo =
				new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(), getProjectStorageSystem(), getIndexLayer()
		);

		// The retriever depends on two flags: whether only spec item findings are wanted, and
		// whether the path is a non-code path.
		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(
				findingsFilterSettings.isOnlySpecItemFindings(),
				uniformPath.isNonCodePath(), calculationInfo
		);

		List<TrackedFinding> findings = findingsRetriever.getFindings(uniformPath, commitDescriptor);
		// The flag commit is resolved separately from commitDescriptor. Because
		// getFlaggedFindingsCommit is overridable, the findings and their blacklist lookup can
		// come from different commits.
		Map<String, FindingBlacklistInfo> blacklistLookup = findingsRetriever.getFlaggedFindings(findings,
				resolve(getFlaggedFindingsCommit(findingsFilterSettings.getCommit()))
		);
		List<ExtendedTrackedFinding> extendedFindings = ExtendedTrackedFindingUtils.fromTrackedFindings(findings,
				calculationInfo, blacklistLookup
		);

		// Filtering runs inside performQueryErrorHandling with the spec item query. The lambda
		// uses the already resolved commit and the extended findings.
		return QueryServiceBase.performQueryErrorHandling(findingsFilterSettings.getSpecItemQuery(),
				() -> FindingFilterUtils.applyFindingFilter(uniformPath, findingsFilterSettings, commitDescriptor, extendedFindings,
						calculationInfo, serviceInfo.getUser()
				)
		);
	}

}
