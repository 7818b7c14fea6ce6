/*
 * Serves a GET endpoint that lists repository log entries for the commits a merge request brings
 * in. It resolves the source and target descriptors and checks that each is on its requested
 * branch. It then fetches merge-base info through the inherited getMergeBaseInfo, handing on the
 * optional cache key, and turns the source-side ancestors into filtered log entries. The caller's
 * RepositoryLogFilter is configured with alias lookup and privacy information before use. One user
 * alias lookup is shared between the filter and the log entry resolver.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.commits.ExtendedRepositoryLogEntry;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.findings.RepositoryChurnServiceUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/merge-requests/repository-churn")
public class MergeRequestRepositoryChurnService extends DirectedCommitDeltaServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns repository churn information for a merge request. */
	@GET
	@Operation(
			summary = "Get merge request repository churn",
			description = "Retrieves the merge request repository churn.",
			tags = "Merge Requests",
			responses = @ApiResponse(
					responseCode = "400",
					description = "Could not find a common ancestor commit for source commit and target commit. "
							+ "Maybe the analyzed history is too short?"
			)
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ExtendedRepositoryLogEntry> getMergeRequestRepositoryChurn(
			@Parameter(description = "ID of the project which analyzes the merge request.") @PathParam("project") IProjectId projectId,
			@Parameter(description = "Source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "Target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey,
			@BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {

		// The log arguments are passed as suppliers, so the project id is only resolved to its
		// public form when trace output is actually produced. If that lookup fails,
		// asPrintableProjectId substitutes a placeholder instead of failing the request.
		LOGGER.traceEntry("Getting repository churn for merge request from \'{}\' to \'{}\' on project \'{}\'.",
				new Supplier[] { () -> unresolvedSourceCommit, () -> unresolvedTargetCommit,
						() -> asPrintableProjectId(projectId) });

		CommitDescriptor sourceCommit = resolveExact(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolveExact(unresolvedTargetCommit);

		MergeRequestServiceUtils.ensureSameBranch(unresolvedSourceCommit, sourceCommit, "source");
		MergeRequestServiceUtils.ensureSameBranch(unresolvedTargetCommit, targetCommit, "target");

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// The filter is configured before it is handed to getRepositoryLogEntriesForCommits below.
		// It uses the same userAliasLookup instance that the LogEntryResolver later receives. The
		// privacy settings draw on the current user and their permissions.
		repositoryLogFilter.setFilteringOptions(userAliasLookup);
		repositoryLogFilter.setPrivacyRelatedFilteringInfo(true, getGlobalStorageSystem(), getPermissions(),
				getUser());

		// Only the source-side ancestors from the merge-base info count as churn. Each
		// ParentedCommitDescriptor is reduced to its plain commit before the log entries are
		// looked up, and traceExit returns the list unchanged.
		return LOGGER.traceExit(
				RepositoryChurnServiceUtils.getRepositoryLogEntriesForCommits(
						repositoryLogFilter,
						CollectionUtils.map(getMergeBaseInfo(sourceCommit, targetCommit, cacheKey).getAncestorsOfSource(),
								ParentedCommitDescriptor::getCommit),
						getProjectStorageSystem(),
						LogEntryResolver.of(serviceInfo, userAliasLookup),
						LOGGER));
	}

	/**
	 * Used only for log output. A StorageException from the index layer yields placeholder text,
	 * so building a log message cannot fail the request.
	 */
	private String asPrintableProjectId(IProjectId projectId) {
		try {
			return getIndexLayer().resolveToPrimaryPublicProjectId(projectId).toString();
		} catch (StorageException e) {
			return "(unknown project)";
		}
	}
}
