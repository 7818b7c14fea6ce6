/*
 * Serves an admin-only debug endpoint that assembles a finding-tracking test scenario for one
 * commit. getScenario resolves the commit, reads the files it touched from the repository log
 * index, and insists on a first parent. It then opens token-element and tracked-findings indexes
 * as of the commit and as of each parent. buildScenario walks the touched files and adds each
 * parent's old content and findings under that parent's number, plus the new content and findings
 * of each file that was not deleted. addOldFile decides when missing old content is tolerated.
 */
package com.melnevo.service.findings.scenario.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.scenario.FindingTrackingTestScenario;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/findings/debug/finding-tracking-test-data")
public class FindingTrackingTestDataService extends ApiBase {

	@GET
	@Operation(summary = "Get findings tracking scenario", description = "Returns the tracking scenario derived from "
			+ "the revision specified via the t parameter.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public FindingTrackingTestScenario getScenario(@QueryParam("t") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		CommitDescriptor commit = resolveExact(unresolvedCommit);
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		List<RepositoryLogFileEntry> logEntries = logFileIndex.getEntriesByCommit(commit);
		// A null or empty list means the log holds no file changes for this commit, so there is
		// nothing to build a scenario from and the request is rejected with 400.
		if (CollectionUtils.isNullOrEmpty(logEntries)) {
			throw new BadRequestException("No log entries found for commit: " + commit);
		}
		ParentedCommitDescriptor parentedCommit = openCommitDescriptorIndex().getCommit(commit);
		// A commit without a first parent, such as a root commit, has no earlier state to track
		// findings from.
		if (parentedCommit == null || parentedCommit.getFirstParentCommit() == null) {
			throw new BadRequestException("Selected commit without parent commit!");
		}

		// Both "new" indexes are read at the commit's own branch and timestamp, so they show the
		// state the commit produced.
		TokenElementIndex newContentIndex = openTokenElementIndex(commit);
		TrackedFindingsIndex newFindingIndex = openTrackedFindingsIndex(commit);
		List<TokenElementIndex> oldContentIndexes = new ArrayList<>();
		List<TrackedFindingsIndex> oldFindingsIndexes = new ArrayList<>();
		// Parents are visited once, in order, filling both lists in step, so position i in each
		// list refers to the same parent; buildScenario relies on this and passes i as the parent
		// number.
		for (CommitDescriptor parent : parentedCommit.getParentCommits()) {
			oldContentIndexes.add(openTokenElementIndex(parent));
			oldFindingsIndexes.add(openTrackedFindingsIndex(parent));
		}

		return buildScenario(logEntries, newContentIndex, oldContentIndexes, newFindingIndex, oldFindingsIndexes);
	}

	private TrackedFindingsIndex openTrackedFindingsIndex(CommitDescriptor commit) throws StorageException {
		return openProjectIndex(TrackedFindingsIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	private TokenElementIndex openTokenElementIndex(CommitDescriptor commit) throws StorageException {
		return TokenElementIndex.open(getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())
		);
	}

	private static FindingTrackingTestScenario buildScenario(List<RepositoryLogFileEntry> logEntries,
															 TokenElementIndex newContentIndex,
															 List<TokenElementIndex> oldContentIndexes,
															 TrackedFindingsIndex newFindingIndex,
															 List<TrackedFindingsIndex> oldFindingIndexes)
			throws StorageException {
		// The scenario is sized by parent count: one for a normal commit, two for a two-parent
		// merge.
		FindingTrackingTestScenario scenario = new FindingTrackingTestScenario(oldContentIndexes.size());

		for (RepositoryLogFileEntry logEntry : logEntries) {
			// This string form of the path is the single key for every content and findings lookup
			// below.
			String uniformPath = logEntry.getUniformPath().toStringAsMigrationFrontier();

			// Each parent gets its own old-file entry, so a file changed by a merge of two parents
			// may appear twice.
			for (int i = 0; i < oldContentIndexes.size(); i++) {
				TokenElementInfo oldContent = oldContentIndexes.get(i).getTokenElement(uniformPath);
				addOldFile(oldFindingIndexes, scenario, uniformPath, i, oldContent, oldContentIndexes.size(),
						logEntry.isDeleted());
			}

			// A deleted file has no content after the commit, so only its old versions go into the
			// scenario.
			if (!logEntry.isDeleted()) {
				scenario.addNewFile(
						newContentIndex.getTokenElement(uniformPath),
						newFindingIndex.getFindings(uniformPath));
			}
		}

		return scenario;
	}

	private static void addOldFile(List<TrackedFindingsIndex> oldFindingIndexes, FindingTrackingTestScenario scenario,
								   String uniformPath, int parentNumber, TokenElementInfo oldContent,
								   int oldContentIndexesSize, boolean deleted) throws StorageException {
		if (oldContent == null) {
			// Missing old content is only an error for a file deleted by a commit with a single parent;
			// a file added by the commit has none
			if (oldContentIndexesSize == 1 && deleted) {
				throw new StorageException("No old content found for " + uniformPath);
			}
			// In a two-parent merge, a file present in only one parent simply gets one old entry
			// and no error.
			return;
		}
		// Findings come from the findings index at the same position as the content index, matched
		// through parentNumber.
		scenario.addOldFile(
				oldContent,
				oldFindingIndexes.get(parentNumber).getFindings(uniformPath),
				parentNumber);
	}
}
