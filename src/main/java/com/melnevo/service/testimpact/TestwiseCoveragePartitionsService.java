package com.melnevo.service.testimpact;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.repository.FirstLastCommit;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Service that returns a list of partitions that have testwise coverage in the given project.
 */
@Path("api/projects/{project}/test-coverage/testwise/partitions")
public class TestwiseCoveragePartitionsService extends ApiBase {

	/** Retrieves all partitions that have testwise coverage in the given project. */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_2026_5_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get testwise coverage partitions", //
			description = "Returns a list of partitions that have testwise coverage in the given project.", //
			tags = "Test Coverage")
	public List<String> getTestwiseCoveragePartitions(
			@Parameter(description = "ID of the issue to determine the time for which the data should be provided. "
					+ "If this is set, and the timestamp parameter is also defined, the HEAD of the given branch "
					+ "will be used. If the timestamp parameter is not defined, the HEAD of the issue's last commit "
					+ "will be used. This complies with the behavior of auto-selecting the branch of an issue.", schema = @Schema(type = "string")) @QueryParam("issue-id") MelnevoIssueId issueId,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The issue ID, if given, only changes which history point is read; the partitions
		// themselves come straight from the coverage index.
		CoverageUnitToMethodsMapIndex coverageIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOptionFor(issueId, commit));
		return coverageIndex.getPartitions();
	}

	/**
	 * Computes the history access option to use based on the given parameters.
	 * <p>
	 * Without an issue ID, the exact commit is used. With an issue ID, the HEAD of the commit's branch is used if
	 * a branch is given, otherwise the HEAD of the branch of the issue's last commit. If the issue has no commits,
	 * the exact commit is used.
	 */
	private HistoryAccessOption historyAccessOptionFor(MelnevoIssueId issueId,
			UnresolvedCommitDescriptor commit) throws StorageException {
		if (issueId == null) {
			return determineHistoryOptionExact(commit);
		}

		// A branch on the commit wins over the issue's own commits, so callers can pin the branch
		// while still passing an issue.
		if (commit != null && commit.getBranchName() != null) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		}

		Optional<FirstLastCommit> firstAndLastCommit = IssueUtils.determineFirstAndLastCommitForIssue(issueId,
				serviceInfo.getProjectStorageSystem());
		// An issue with no commits gives no branch to follow, so this falls through to reading the
		// exact commit.
		if (firstAndLastCommit.isPresent()) {
			// Only the branch of the issue's last commit is used, and its HEAD is read rather than
			// that commit's own timestamp.
			return HistoryAccessOption.readHead(firstAndLastCommit.get().lastCommit.getBranchName());
		}

		// Same result as having no issue ID at all.
		return determineHistoryOptionExact(commit);
	}

}
