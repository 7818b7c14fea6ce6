/*
 * Handles a DELETE that clears blacklist markings of a project at a given commit. It reads every
 * entry of FindingBlacklistIndex and sorts finding ids into tolerations and, when requested, false
 * positives. It then looks up the tracked finding for each id and passes each group to the
 * inherited removeFindingsFromBlacklist along with the commit's branch. Both indexes are opened
 * with one history option, so lookups and removals refer to the same commit.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Used to unmark tolerated and false positive findings.
 */
@Path("api/projects/{project}/findings/unmark-before-commit")
public class UnmarkToleratedAndFalsePositiveFindingsBeforeCommitService extends FindingsBlacklistServiceBase {

	/** Description of the false positives parameter. */
	private static final String UNMARK_FALSE_POSITIVES_PARAMETER_DESCRIPTION = "Whether false positive findings should be unmarked as well. If not specified, only tolerated findings will be unmarked.";

	/** Name of the false positives parameter. */
	public static final String UNMARK_FALSE_POSITIVES_PARAMETER_NAME = "unmark-false-positives";

	/**
	 * Unmarks all tolerated and, if requested, false positive findings marked
	 * before the given commit.
	 */
	@DELETE
	@RequiresProjectPermission({ EProjectPermission.VIEW, EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS })
	@Operation(summary = "Unmark tolerated/false positive findings before given commit.", description = "Unmark all tolerated/false positive findings that were marked before the given commit. Also returns the ids of the unmarked findings.", responses = {
			@ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
			@ApiResponse(responseCode = "404", description = "Requested finding does not exist."), }, tags = {
			"Findings" })
	public List<String> unmarkToleratedAndFalsePositiveFindingsBeforeCommit(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = UNMARK_FALSE_POSITIVES_PARAMETER_DESCRIPTION) @QueryParam(UNMARK_FALSE_POSITIVES_PARAMETER_NAME) boolean isUnmarkFalsePositives)
			throws StorageException, NotFoundException {
		// Resolved once and reused for both indexes and the branch name, so all reads and removals
		// refer to the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);

		List<String> toleratedFindingIds = new ArrayList<>();
		List<String> falsePositiveFindingIds = new ArrayList<>();
		for (FindingBlacklistInfo blacklistInfo : blacklistIndex.getAllBlacklistInfos().values()) {
			// With the flag off, false-positive entries fall to the else branch, which matches
			// only TOLERATION, so they and any other types are skipped.
			if (isUnmarkFalsePositives && blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
				falsePositiveFindingIds.add(blacklistInfo.getFindingId());
			} else if (blacklistInfo.getType() == EFindingBlacklistType.TOLERATION) {
				toleratedFindingIds.add(blacklistInfo.getFindingId());
			}
		}
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				historyAccessOption);
		List<TrackedFinding> toleratedFindings = trackedFindingsByIdIndex.getFindings(toleratedFindingIds);
		// zip pairs the i-th id with the i-th finding, relying on getFindings returning results in
		// the order of the ids it was given.
		PairList<String, TrackedFinding> findingIdsToFindings = PairList.zip(toleratedFindingIds, toleratedFindings);
		// Tolerations are removed first, each call passing its own blacklist type so only entries
		// of that type are cleared.
		removeFindingsFromBlacklist(findingIdsToFindings, blacklistIndex, EFindingBlacklistType.TOLERATION,
				historyAccessOption.getBranchName());

		// With unmark-false-positives off this list is empty, so the second removal gets no pairs.
		List<TrackedFinding> falsePositiveFindings = trackedFindingsByIdIndex.getFindings(falsePositiveFindingIds);
		findingIdsToFindings = PairList.zip(falsePositiveFindingIds, falsePositiveFindings);
		removeFindingsFromBlacklist(findingIdsToFindings, blacklistIndex, EFindingBlacklistType.FALSE_POSITIVE,
				historyAccessOption.getBranchName());

		// Tolerated ids come first, then false positives, each in the order the blacklist index
		// returned them; entries T1, F1, T2 with the flag on yield [T1, T2, F1].
		return Stream.concat(toleratedFindingIds.stream(), falsePositiveFindingIds.stream()).toList();
	}
}
