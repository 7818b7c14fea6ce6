/*
 * Answers which code files changed between a merge request's source and target commits and, for
 * each file, whether the change came from the source or the target branch since their merge base.
 * Both commit descriptors are resolved exactly and checked against the requested branch before the
 * merge base is looked up, optionally through a precomputed cache key. The repository log index
 * and the project storage then feed the shared utility that builds the per-file churn list.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides a list of all changed code files where for each file it returns whether the change happened in the source or
 * target branch since the merge base.
 */
@Path("api/projects/{project}/merge-requests/affected-files")
public class MergeRequestAffectedFilesService extends DirectedCommitDeltaServiceBase {

	@GET
	@Operation(summary = "Get affected files for merge request", description = "Provides the list of changed files for a given merge request.", tags = {
			"Merge Requests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TokenElementChurnWithOriginInfo> getMergeRequestAffectedFiles(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey)
			throws StorageException {

		CommitDescriptor sourceCommit = resolveExact(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolveExact(unresolvedTargetCommit);
		// Runs only after both commits are resolved; each call compares a requested descriptor
		// with its resolved commit and is tagged with the side it checks, so an error names that
		// side.
		MergeRequestServiceUtils.ensureSameBranch(unresolvedSourceCommit, sourceCommit, "source");
		MergeRequestServiceUtils.ensureSameBranch(unresolvedTargetCommit, targetCommit, "target");

		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// The optional cache key names precomputed merge-base information; the resolved source and
		// target commits are passed as well.
		MergeBaseInfo mergeBaseInfo = getMergeBaseInfo(sourceCommit, targetCommit, cacheKey);

		return MergeRequestUtils.getMergeRequestAffectedCodeFiles(mergeBaseInfo, repositoryLogIndex,
				getProjectStorageSystem());
	}

}
