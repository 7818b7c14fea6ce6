/*
 * Returns the change history of one method, identified by a file path plus a start and end
 * character offset at a commit. The handler first checks read permission on any requested
 * cross-annotation projects, resolves the commit, and assigns the inherited instance state
 * (partitions, repository log index, user alias lookup, cross annotator) before the method is
 * looked up. It then finds the method covering the region, collects its entries back to the
 * baseline timestamp and derives the last tested time, and only after that applies the optional
 * repository log filter. The response also carries the method's line region.
 */
package com.melnevo.service.testgap.method_history;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.commits.ResourceAndMethodHistoryFilter;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Set;
import java.util.SortedSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * End point providing information about changes, renaming or movements and description also when and by which
 * testsuite has tests targeting current method.
 */
@Path("api/projects/{project}/methods/history/{uniformPath: .*}")
public class MethodHistoryService extends MethodHistoryServiceBase {

	/**
	 * Query parameter names for the method's offsets and the baseline, kept as public constants
	 * next to the handler that reads them.
	 */
	public static final String START_OFFSET_PARAMETER_NAME = "start-offset";
	public static final String END_OFFSET_PARAMETER_NAME = "end-offset";
	public static final String BASELINE_TIMESTAMP_PARAMETER_NAME = "baseline-timestamp";

	/**
	 * Returns the history entries of the method at the given region.
	 */
	@GET
	@Operation(
			summary = "Get method history",
			description = "Returns the method history entries including changes, renamings or movements and points in time where method has been tested.",
			tags = "Project"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MethodHistoryEntriesWrapper getMethodHistory(
			@Parameter(
					description = "Uniform path to retrieve the metric history for.",
					required = true,
					allowEmptyValue = true
			) @PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath,
			@Parameter(description = "The character-based offset in file on which the method starts (at the specified time).", required = true) @QueryParam(START_OFFSET_PARAMETER_NAME) int startOffset,
			@Parameter(description = "The character-based offset in file on which the method ends (at the specified time).", required = true) @QueryParam(END_OFFSET_PARAMETER_NAME) int endOffset,
			@Parameter(
					description = "Commit for which the data should be provided.") @QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "The baseline until to compute detailed history.",
					allowEmptyValue = true) @QueryParam(BASELINE_TIMESTAMP_PARAMETER_NAME) long baselineTimestamp,
			@BeanParam TgaCoverageSourceQueryParameters coverageSources,
			@BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {
		// Checking these projects first stops a caller from pulling coverage of projects they
		// cannot read into the result.
		Set<PublicProjectId> crossAnnotationProjects = coverageSources.getCrossAnnotationProjectIds();
		getPermissions().checkReadInProjects(crossAnnotationProjects);
		CommitDescriptor endCommit = resolve(commit);
		// getPartitions receives every partition on the end commit's branch, which serves as the
		// choice when the request names none.
		this.partitions = coverageSources.getPartitions(getAllPartitions(endCommit.getBranchName()));
		repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		initializeCrossAnnotator(crossAnnotationProjects);

		// Find the method at the given region
		OffsetBasedRegion region = new OffsetBasedRegion(startOffset, endOffset);
		// The offsets are taken at the resolved end commit, so the same numbers can point to a
		// different method at another commit.
		AssociatedMethodInfo methodInfo = getMethodInfoAtCommit(uniformPath, region, endCommit);
		if (methodInfo == null) {
			// An offset range that matches no method gives a 400 instead of an empty history.
			throw new BadRequestException("No method found for given region.");
		}
		// baselineTimestamp is a primitive, so when the query parameter is absent JAX-RS passes 0.
		SortedSet<UserResolvedMethodHistoryEntry> entries = collectMethodHistoryEntries(methodInfo, endCommit,
				baselineTimestamp);
		// Computed before filtering, so a filter that hides entries does not change the reported
		// last tested time.
		long lastTestedTimestamp = getLastTestedTimestamp(entries);

		// Apply filter
		ResourceAndMethodHistoryFilter filter = ResourceAndMethodHistoryFilter.createFromFilterParam(
				repositoryLogFilter,
				getProjectStorageSystem().openProjectIndex(CommitAlertIndex.class, null),
				commit.getBranchName());

		// When no filter is built from the parameters, the entries pass through unchanged.
		if (filter != null) {
			// Opens its own repository log index instead of reusing the instance field assigned
			// above.
			entries = filter.filterMethodHistoryEntries(entries, openProjectIndex(RepositoryLogFileIndex.class, null),
					openProjectIndex(RepositoryLogIndex.class, null));
		}

		// The line region comes from the located method, so a client can map the entries back to
		// its current lines.
		return new MethodHistoryEntriesWrapper(entries, crossAnnotationExecutionProjects, lastTestedTimestamp,
				methodInfo.getLineBasedRegion());
	}
}
