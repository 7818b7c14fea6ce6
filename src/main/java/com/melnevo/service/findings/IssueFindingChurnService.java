/*
 * Serves the aggregated finding churn of one issue. It resolves the issue ID to an issue, collects
 * the commits mapped to that issue, and merges their churn lists into one. It can then drop
 * findings judged against the current head of the default branch. One head read feeds both the
 * death-commit lookup and the blacklist lookup, so both filters see the same state. Finally the
 * result is truncated by the request's truncation parameter.
 */
package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssue;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

/** Determines the finding churn aggregated over all commits of an issue. */
@Path("api/projects/{project}/issues/{issueId}/finding-churn")
public class IssueFindingChurnService extends ApiBase {

	/**
	 * Returns the finding churn of the commits of the issue, optionally without the findings that are resolved at
	 * the head of the default branch by now and without the findings that are flagged there.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get issue finding churn", description = "Determines an aggregated finding churn across all commits of the issue.", responses = {
			@ApiResponse(responseCode = "404", description = "Issue could not be found") }, tags = { "Issues",
					"Findings" })
	public FindingChurnListDto getIssueFindingChurn(
			@Parameter(description = "The ID of the issue, the connector ID followed by '|' and the ID in the issue tracker.") @PathParam("issueId") String issueId,
			@Parameter(description = "Whether findings that are resolved by now are left out.") @QueryParam("hide-resolved-findings") boolean hideResolvedFindings,
			@Parameter(description = "Whether tolerated and false positive findings are left out.") @QueryParam("hide-flagged-findings") boolean hideFlaggedFindings,
			@BeanParam FindingChurnTruncationParameter truncationParameter) throws StorageException {
		// Both the history index and the current issue index are passed. The final false is
		// forwarded unchanged to the lookup.
		Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueHistoryForId(
				openProjectIndex(IssueHistoryIndex.class, null),
				(IssueIndexBase) openProjectIndex(IssueIndex.class, null), issueId, false);
		// An unknown ID ends the request here, before any commit or churn index is opened.
		if (issue.isEmpty()) {
			throw new NotFoundException("Unknown issue with id '" + issueId + "'.");
		}
		// A null commit list from the mapping index becomes an empty list. The copy gives the
		// churn lookup its own list.
		List<CommitDescriptor> commits = new ArrayList<>(CollectionUtils.emptyIfNull(
				openProjectIndex(RepositoryCommitIssueMappingIndex.class, null)
						.getCommitsForIssue(issue.get().getId().getInternalId())));
		FindingChurnList churn = FindingsServiceUtils.getFindingChurnListForCommits(commits,
				openProjectIndex(FindingChurnListIndex.class, null));
		// A null churn is answered with an empty churn on the default branch at timestamp 0, and
		// the hide flags and truncation are not applied.
		if (churn == null) {
			return FindingChurnListDto.empty(new CommitDescriptor(getDefaultBranchName(), 0));
		}

		// The head is read once so that both filters below use the same commit.
		HistoryAccessOption head = readDefaultBranchHead();
		// A set, so an ID found by both filters is removed once. For example, three added findings
		// where one is dead at head and another is flagged give two IDs.
		Set<String> idsToRemove = new HashSet<>();
		if (hideResolvedFindings) {
			List<TrackedFinding> findings = new ArrayList<>(churn.getAllFindings().values());
			// Fills in the death commits of these findings as seen at the head.
			openProjectIndex(TrackedFindingsByIdIndex.class, head).updateDeathCommits(findings);
			// Only added findings are tested; a death commit means the finding is resolved at
			// head.
			for (TrackedFinding finding : churn.getAddedFindings()) {
				if (finding.getDeathCommit() != null) {
					idsToRemove.add(finding.getId());
				}
			}
		}
		if (hideFlaggedFindings) {
			// The blacklist info list can hold nulls for findings that are not flagged, so those
			// nulls are filtered out before the IDs are taken.
			idsToRemove.addAll(openProjectIndex(FindingBlacklistIndex.class, head)
					.getBlacklistInfos(new ArrayList<>(churn.getAllFindings().keySet())).stream()
					.filter(info -> info != null).map(info -> info.getFindingId()).toList());
		}
		// The clone is built only when something is to be removed; otherwise the merged churn is
		// used as it is.
		if (!idsToRemove.isEmpty()) {
			churn = FindingChurnList.cloneWithRemovedFindings(churn, idsToRemove);
		}
		return truncationParameter.truncated(FindingChurnListDto.of(churn));
	}
}
