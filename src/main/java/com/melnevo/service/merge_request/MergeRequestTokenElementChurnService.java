/*
 * Serves the list of changed elements for a merge request over REST. Both commit descriptors from
 * the query are resolved, and the merge base between them is determined, with an optional key for
 * precomputed merge-base info. The project's repository log indexes then yield the log file
 * entries that belong to the merge request, and entries from external uploads are dropped before
 * the list is returned.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.TokenElementChurnInfo;

/**
 * Provides an API to obtain merge-request-specific token element churn.
 */
@Path("api/projects/{project}/merge-requests/token-element-churn")
public class MergeRequestTokenElementChurnService extends DirectedCommitDeltaServiceBase {

	/** Returns the changes between commits for merge requests. */
	@GET
	@Operation(summary = "Get merge request token element churn", description = "Provides a token element churn (i.e. the list of changed elements) for a given merge request.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TokenElementChurnInfo> getMergeRequestTokenElementChurn(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey)
			throws StorageException {
		// Both descriptors are resolved through the inherited resolve first, because the
		// merge-base lookup below works on resolved commits rather than the raw query values.
		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);

		// cacheKey is passed on so a precomputed merge-base info object can be used; it is null
		// when the query parameter is absent. Both repository log indexes are opened for the
		// current project with a null second argument.
		List<RepositoryLogFileEntry> logFileEntries = MergeRequestUtils.determineRepositoryLogFileEntriesInMergeRequest(
				openProjectIndex(RepositoryLogIndex.class, null),
				openProjectIndex(RepositoryLogFileIndex.class, null),
				getMergeBaseInfo(sourceCommit, targetCommit, cacheKey));

		// External upload entries are removed from the entries found, so the returned churn covers
		// only the remaining log file entries.
		return MergeRequestUtils.filterExternalUploadLogFileEntries(logFileEntries);
	}
}
